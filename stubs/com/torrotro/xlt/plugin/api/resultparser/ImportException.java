// Stand-in for the maker's test-results plugin API: an import of test results that failed, with the HTTP status
// to answer with (400 unless given).
package com.torrotro.xlt.plugin.api.resultparser;

public class ImportException extends Exception {
    private final int httpStatusCode;

    public ImportException(String message) {
        this(message, 400);
    }

    public ImportException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
