/*
 * Repository error for a conflicting item, mapped by its annotation to HTTP status 409; one
 * constructor also carries an underlying cause, and both pass the message template and parameters
 * to DeployitException.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemConflictException extends DeployitException {
    public ItemConflictException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }

    public ItemConflictException(Throwable cause, String messageTemplate, Object... params) {
        super(cause, messageTemplate, params);
    }
}
