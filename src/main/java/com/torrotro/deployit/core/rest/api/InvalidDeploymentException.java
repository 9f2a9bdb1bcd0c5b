package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/** A deployment that does not validate, or cannot be prepared. */
@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 400)
public class InvalidDeploymentException extends DeployitException {
    public InvalidDeploymentException(String message) {
        super(message);
    }
}
