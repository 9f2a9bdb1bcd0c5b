/*
 * Exception annotated with HTTP status 409. Both constructors pass an id and parameters unchanged
 * to DeployitException, and the second also passes a cause.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 409)
public class ItemInUseException extends DeployitException {

    public ItemInUseException(String id, Object... params) {
        super(id, params);
    }

    public ItemInUseException(Throwable cause, String id, Object... params) {
        super(cause, id, params);
    }
}
