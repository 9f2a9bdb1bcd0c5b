/*
 * Exception for failed or missing logins, marked with HTTP status 401. Every constructor forwards
 * to DeployitException.
 */
package com.torrotro.deployit.security.authentication;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;

@HttpResponseCodeResult(statusCode = 401)
public class AuthenticationFailureException extends DeployitException {
    public AuthenticationFailureException() {
        super("Not logged in");
    }

    public AuthenticationFailureException(String message) {
        super(message);
    }

    /**
     * Takes a message and its arguments, as JcrAuthenticationProvider does when it passes a "%s"
     * message with the username.
     */
    public AuthenticationFailureException(String message, Object... args) {
        super(message, args);
    }

    public AuthenticationFailureException(Throwable t) {
        super(t);
    }

    public AuthenticationFailureException(Throwable t, String message, Object... args) {
        super(t, message, args);
    }
}
