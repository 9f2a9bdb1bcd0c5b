/*
 * Repository error for an item that is still in use, mapped by its annotation to HTTP status 409;
 * one constructor also carries a cause, and both forward the template and parameters to
 * DeployitException.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemInUseException extends DeployitException {
    public ItemInUseException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }

    public ItemInUseException(Throwable cause, String messageTemplate, Object... params) {
        super(cause, messageTemplate, params);
    }
}
