/*
 * Unchecked exception whose message and toString() are prefixed with a separate cause label, as in
 * "cause: message".
 */
package com.torrotro.deployit.core.api.resteasy;

public class UnhandledException extends RuntimeException {
    /**
     * Plain label string, kept apart from the Throwable cause chain, which this constructor never
     * sets.
     */
    private final String cause;

    public UnhandledException(String cause, String message) {
        super(message);
        this.cause = cause;
    }


    @Override
    public String getMessage() {
        return cause + ": " + super.getMessage();
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
