/*
 * Unchecked XltException for a failed license installation. It takes a message and an optional
 * cause. LicenseInstallationFailedExceptionMapper turns it into a 503 JSON response.
 */
package com.torrotro.xltest.service.licenseinstallservice;

import com.torrotro.xlt.plugin.api.XltException;

public class LicenseInstallationFailedException extends IllegalStateException implements XltException {

    public LicenseInstallationFailedException(String s) {
        super(s);
    }

    public LicenseInstallationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
