package com.torrotro.license;

/**
 * A valid license for the product whose period has ended.
 */
public class LicensePeriodExpiredException extends InvalidLicenseException {

    public LicensePeriodExpiredException(String message) {
        super(message);
    }
}
