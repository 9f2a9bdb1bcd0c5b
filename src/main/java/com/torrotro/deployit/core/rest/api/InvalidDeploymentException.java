package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;

/** A deployment that does not validate, or cannot be prepared (DeploymentResource throws its own subclass). */
@SuppressWarnings("serial")
@HttpResponseCodeResult(statusCode = 400)
public class InvalidDeploymentException extends DeployitException {
    public InvalidDeploymentException(String message) {
        super(message);
    }

    /** Answers with the deployment, whose deployeds carry their validation messages. */
    public InvalidDeploymentException(Deployment deployment) {
        super(deployment);
    }
}
