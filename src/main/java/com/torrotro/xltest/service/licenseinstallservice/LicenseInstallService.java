package com.torrotro.xltest.service.licenseinstallservice;

import com.torrotro.xltest.domain.RegistrationInfo;

/** Obtains a licence for a registration from the licence server and installs it. */
public interface LicenseInstallService {
    /** Throws LicenseFileAccessException when the licence file cannot be written. */
    void verifyCanInstallNewLicense();

    /** Throws LicenseInstallationFailedException when no licence the server accepts could be obtained. */
    void downloadAndInstallLicense(String product, RegistrationInfo registrationInfo);
}
