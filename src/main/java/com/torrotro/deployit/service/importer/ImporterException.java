/*
 * Import failure reported with HTTP status 400; the constructors pass a message format with
 * arguments, a cause, or both to DeployitException.
 */
package com.torrotro.deployit.service.importer;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 400)
public class ImporterException extends DeployitException {

    public ImporterException(String message, Object... args) {
        super(message, args);
    }

    public ImporterException(Throwable cause, String message, Object... args) {
        super(cause, message, args);
    }

    public ImporterException(Throwable cause) {
        super(cause);
    }

}
