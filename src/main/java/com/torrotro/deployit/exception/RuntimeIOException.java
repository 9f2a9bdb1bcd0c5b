/*
 * Unchecked exception for I/O failures, with constructors for each combination of message and
 * cause, passed straight to RuntimeException.
 */
package com.torrotro.deployit.exception;

public class RuntimeIOException extends RuntimeException {

    public RuntimeIOException() {
    }

    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public RuntimeIOException(String message) {
        super(message);
    }

    public RuntimeIOException(Throwable cause) {
        super(cause);
    }

}
