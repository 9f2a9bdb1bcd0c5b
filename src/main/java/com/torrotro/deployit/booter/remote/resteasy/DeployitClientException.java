package com.torrotro.deployit.booter.remote.resteasy;

/**
 * An error answer of the server, with its HTTP status.
 */
public class DeployitClientException extends RuntimeException {
    private final int httpStatusCode;

    public DeployitClientException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
