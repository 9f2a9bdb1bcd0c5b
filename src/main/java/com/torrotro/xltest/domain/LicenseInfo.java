package com.torrotro.xltest.domain;

/** The licence state the UI shows: OK, BOOTSTRAP, EXPIRED or OTHER_INVALID, and to whom it is licensed. */
public class LicenseInfo {
    private String license;
    private String licensedTo;

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }
}
