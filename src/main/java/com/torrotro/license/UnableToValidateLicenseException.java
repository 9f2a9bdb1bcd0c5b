package com.torrotro.license;

/**
 * The license could not be checked at all: a missing security provider, algorithm or key.
 */
public class UnableToValidateLicenseException extends RuntimeException {

    public UnableToValidateLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
