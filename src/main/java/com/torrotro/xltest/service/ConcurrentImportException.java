package com.torrotro.xltest.service;

import com.torrotro.xlt.plugin.api.resultparser.ImportException;

/** An import of a test specification that is already being imported: 409 Conflict. */
public class ConcurrentImportException extends ImportException {
    public ConcurrentImportException() {
        super("An import of this test specification is already running", 409);
    }
}
