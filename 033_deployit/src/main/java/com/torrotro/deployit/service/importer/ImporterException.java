/*
 * Exception for package import errors: passes a message template with its parameters, optionally
 * with a cause, or only a cause, up to DeployitException.
 */
package com.torrotro.deployit.service.importer;

import com.torrotro.deployit.exception.DeployitException;

public class ImporterException extends DeployitException {
    public ImporterException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }

    public ImporterException(Throwable cause, String messageTemplate, Object... params) {
        super(cause, messageTemplate, params);
    }

    public ImporterException(Throwable cause) {
        super(cause);
    }
}
