package com.torrotro.license.service;

import com.torrotro.license.v1.License;

public interface LicenseService {
    /**
     * @return true if there is no readable license for the product or the license has expired
     */
    boolean isLicenseExpired();

    /**
     * In LicenseServiceImpl this is null until a license for the product is read.
     */
    License getLicense();
}
