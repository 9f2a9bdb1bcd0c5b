package com.torrotro.license.service;

/**
 * Determines whether a valid, unexpired license is present.
 */
public interface LicenseService {

    /**
     * Checks if the license has expired. If no valid, unexpired license is loaded, the license is re-read.
     *
     * @return true if the license is missing, invalid or has expired
     */
    boolean isLicenseExpired();

}
