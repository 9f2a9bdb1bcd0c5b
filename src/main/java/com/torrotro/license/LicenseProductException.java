package com.torrotro.license;

/**
 * A signed license that names a product this license format does not cover.
 */
public class LicenseProductException extends InvalidLicenseException {

    public LicenseProductException(String message) {
        super(message);
    }
}
