package com.torrotro.license;

/**
 * A license file that can be read but does not hold a valid, signed license.
 */
public class InvalidLicenseException extends RuntimeException {

    public InvalidLicenseException(String message) {
        super(message);
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
