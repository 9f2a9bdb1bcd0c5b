/*
 * Reports whether the program holds a usable license by caching the last parsed License and
 * rereading the license file from the config directory whenever the cached one is missing or past
 * its date. The constructor sets the file location and runs a first check, so warnings appear at
 * startup. Later calls to isLicenseExpired take the same check-then-reload path, so a replaced
 * file is picked up without a restart.
 */
package com.torrotro.license.service;

import com.torrotro.license.InvalidLicenseException;
import com.torrotro.license.LicenseUtil;
import com.torrotro.license.UnableToValidateLicenseException;
import com.torrotro.license.v1.License;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.joda.time.LocalDate.now;

/**
 * Check for the presence of a license, and determine whether it is expired.
 */
public class LicenseServiceImpl implements LicenseService {

    private static final Logger log = LoggerFactory.getLogger(LicenseServiceImpl.class);

    /**
     * Set by the constructor and read by readLicense, so it must be assigned before the first
     * check.
     */
    private File licenseFile;

    /**
     * Stays null until a file parses and verifies; a failed reread keeps the previous value, which
     * by then is already expired.
     */
    private License license;

    @Override
    public boolean isLicenseExpired() {
        // Fast path: isAfter is false on the expiry day itself, so a license stays valid through
        // its last day and the file is not read during that time.
        if ((license != null) && !now().isAfter(license.getExpiresAfter())) {
            return false;
        }
        readLicense();
        // Checks again after the reread because the file may be missing or invalid, or may hold a
        // license that has itself expired.
        return (license == null) || now().isAfter(license.getExpiresAfter());
    }

    public LicenseServiceImpl(String configDir) throws IOException {
        licenseFile = new File(configDir, "deployit-license.lic");
        // Runs after licenseFile is set because the first check reads the file.
        if (isLicenseExpired()) {
            log.warn("***");
            log.warn("*** Your Deployit license was not found, is invalid, or has expired; Deployit will not run.");
            log.warn("*** Please contact your TorroTro sales representative to obtain a valid license.");
            log.warn("*** Place a valid license in {} to continue using Deployit", licenseFile.getAbsolutePath());
            log.warn("***");
        }
    }

    private void readLicense() {
        final String licenseFilePath = licenseFile.getAbsolutePath();
        // A missing file is only logged and license is left as it was, so the caller's null and
        // date test decides the result.
        if (!licenseFile.exists()) {
            log.warn("License file {} not found; Deployit will not function without it!", licenseFilePath);
            return;
        }
        try {
            log.info("Reading license from file {}", licenseFilePath);
            license = LicenseUtil.readLicense(licenseFile);
        } catch (InvalidLicenseException ex) {
            log.warn("License is invalid; Deployit will not run without a valid license!", licenseFilePath);
            log.warn(ex.getMessage(), ex);
            return;
        } catch (UnableToValidateLicenseException ex) {
            log.warn("License could not be validated; Deployit will not run without a valid license!", licenseFilePath);
            log.warn(ex.getMessage(), ex);
            return;
        }
        log.info("Licensed to: {}", license.getLicensedTo());
        log.info("License contact: {}", license.getContact());
        log.info("License expires after: {}", license.getExpiresAfter());
        if (now().isAfter(license.getExpiresAfter())) {
            log.warn("*** NOTE: this license has expired!");
        }
    }
}
