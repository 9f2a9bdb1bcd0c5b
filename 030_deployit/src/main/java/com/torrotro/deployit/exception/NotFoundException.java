/*
 * Not-found error annotated with status code 404; both constructors format their message through
 * DeployitException.
 */
package com.torrotro.deployit.exception;

@HttpResponseCodeResult(statusCode = 404)
public class NotFoundException extends DeployitException {
    public NotFoundException(String message, Object... args) {
        super(message, args);
    }

    public NotFoundException(Throwable cause, String message, Object... args) {
        super(cause, message, args);
    }
}
