/*
 * Keeps a license, read from a file, for one product and reads the file again whenever no license
 * is held or the held one is past its date. The constructor does the first read through
 * isLicenseExpired and logs a warning if no usable license results. validate turns the same check
 * into exceptions, and reload forces a read. The license field changes only when a read succeeds
 * and its product matches, so a failed read leaves the previous license in place.
 */
package com.torrotro.license.service;

import com.torrotro.license.InvalidLicenseException;
import com.torrotro.license.License;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.LicenseReader;
import com.torrotro.license.UnableToValidateLicenseException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServiceImpl implements LicenseService {

    private static final Logger log = LoggerFactory.getLogger(LicenseServiceImpl.class);
    private File licenseFile;
    /**
     * Last license accepted for this product, possibly past its date; null until a read has been
     * accepted.
     */
    private License license;
    private final String product;

    @Override
    public boolean isLicenseExpired() {
        // A held, unexpired license needs no file access; otherwise each call reads the file
        // again, so a newly placed file is picked up on the next check.
        if (license != null && !license.isDateExpired()) {
            return false;
        }
        readLicense();
        // After the read, license may still be null (file missing or rejected) or an earlier,
        // expired one.
        return (license == null || license.isDateExpired());
    }

    @Override
    public License getLicense() {
        return license;
    }

    public LicenseServiceImpl(String licenseFileName, String product) throws IOException {
        this.product = product;
        licenseFile = new File(licenseFileName);
        // product and licenseFile must be set before this call, because it reads the file and
        // compares its product.
        if (isLicenseExpired()) {
            log.warn("*** Please contact your ExampleCorp sales representative to obtain a valid license.");
            log.warn("*** Place a valid license in {} to continue using the product.", licenseFile.getAbsolutePath());
        }
    }

    @Override
    public void validate() {
        if (isLicenseExpired()) {
            // Null means no read was ever accepted; a non-null license reaching here is past its
            // date.
            if (license == null) {
                throw new InvalidLicenseException("No valid license for " + product);
            }
            throw new LicensePeriodExpiredException("License expired after " + license.getStringValue(LicenseProperty.EXPIRES_AFTER));
        }
    }

    @Override
    public void reload() {
        readLicense();
    }

    private void readLicense() {
        String licenseFilePath = licenseFile.getAbsolutePath();
        // A missing file leaves any held license unchanged.
        if (!licenseFile.exists()) {
            log.warn("*** License file {} not found.", licenseFilePath);
            return;
        }
        License readLicense;
        try {
            log.info("Reading license from file {}", licenseFilePath);
            readLicense = LicenseReader.readLicense(licenseFile);
            log.info("Product                : {}", readLicense.getStringValue(LicenseProperty.PRODUCT));
            log.info("Licensed to            : {}", readLicense.getStringValue(LicenseProperty.LICENSED_TO));
            log.info("License contact        : {}", readLicense.getStringValue(LicenseProperty.CONTACT));
            if (readLicense.hasLicenseProperty(LicenseProperty.REPOSITORY_ID)) {
                log.info("Repository Id          : {}", readLicense.getStringValue(LicenseProperty.REPOSITORY_ID));
            }
            log.info("License expires after  : {}", readLicense.getStringValue(LicenseProperty.EXPIRES_AFTER));
            if (readLicense.hasLicenseProperty(LicenseProperty.MAX_NUMBER_OF_USERS)) {
                log.info("Maximum number of users: {}", readLicense.getStringValue(LicenseProperty.MAX_NUMBER_OF_USERS));
            }
            if (readLicense.hasLicenseProperty(LicenseProperty.MAX_NUMBER_OF_CIS)) {
                log.info("Maximum number of configuration items: {}", readLicense.getStringValue(LicenseProperty.MAX_NUMBER_OF_CIS));
            }
            if (readLicense.hasLicenseProperty(LicenseProperty.LICENSED_PLUGINS)) {
                log.info("Licensed plugins: {}", readLicense.getStringValue(LicenseProperty.LICENSED_PLUGINS));
            }
            if (readLicense.hasLicenseProperty(LicenseProperty.SUPPORT_POLICY)) {
                log.info("Support policy: {}", readLicense.getStringValue(LicenseProperty.SUPPORT_POLICY));
            }

            // Checked before assignment, so a license for another product never replaces the held
            // one.
            if (!readLicense.getStringValue(LicenseProperty.PRODUCT).equals(product)) {
                log.warn("*** License is not for " + product);
                return;
            }
        } catch (InvalidLicenseException ex) {
            log.warn("*** License is invalid: {}", ex.getMessage());
            return;
        } catch (UnableToValidateLicenseException ex) {
            log.warn("*** License could not be validated.", licenseFilePath);
            log.warn(ex.getMessage(), ex);
            return;
        }

        // An expired license is still stored, so validate can report its expiry value instead of
        // reporting that no license exists.
        license = readLicense;
        if (license.isDateExpired()) {
            log.warn("*** License has expired.");
        }

    }

}
