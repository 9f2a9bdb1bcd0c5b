// Stand-in for the maker's test-results plugin API: an import that found no (new) test results.
package com.torrotro.xlt.plugin.api.resultparser;

public class NothingToImportException extends ImportException {
    public NothingToImportException(String message) {
        super(message);
    }
}
