package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

/**
 * A user of that name exists already; reported as HTTP 409.
 */
@HttpResponseCodeResult(statusCode = 409)
public class UserAlreadyExistsException extends DeployitException {
    public UserAlreadyExistsException(String username) {
        super("User [%s] already exists", username);
    }
}
