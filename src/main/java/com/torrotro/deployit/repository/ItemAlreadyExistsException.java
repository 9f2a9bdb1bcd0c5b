/*
 * Repository error raised when an item already exists; its annotation maps it to HTTP status 400,
 * and the message template and parameters pass straight to DeployitException.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 400)
public class ItemAlreadyExistsException extends DeployitException {
    public ItemAlreadyExistsException(String messageTemplate, Object... params) {
        super(messageTemplate, params);
    }
}
