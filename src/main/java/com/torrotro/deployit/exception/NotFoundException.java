package com.torrotro.deployit.exception;

/**
 * Exception used when a requested entity cannot be found; results in HTTP 404.
 */
@HttpResponseCodeResult(statusCode = 404)
public class NotFoundException extends DeployitException {

    /**
     * messageTemplate uses String.format syntax, filled from args. The class annotation maps this
     * exception to HTTP 404.
     */
    public NotFoundException(String messageTemplate, Object... args) {
        super(messageTemplate, args);
    }

    /**
     * @param messageTemplate the java.lang.String.format() string syntax can be used here.
     */
    public NotFoundException(Throwable cause, String messageTemplate, Object... args) {
        super(cause, messageTemplate, args);
    }

}
