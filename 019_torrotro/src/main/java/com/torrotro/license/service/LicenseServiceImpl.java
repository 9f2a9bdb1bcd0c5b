/*
 * Loads a product license from a file and reports whether it is missing or expired, re-reading the
 * file whenever no license is held or the held one is past its expiry date. The constructor runs
 * this check once so warnings appear at startup, and readLicense replaces the cached license only
 * when the file parses, validates and names the configured product.
 */
package com.torrotro.license.service;

import com.torrotro.license.InvalidLicenseException;
import com.torrotro.license.LicenseReader;
import com.torrotro.license.UnableToValidateLicenseException;
import com.torrotro.license.v1.License;

import java.io.File;
import java.io.IOException;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServiceImpl implements LicenseService {
	private static final Logger log = LoggerFactory.getLogger(LicenseServiceImpl.class);

	private File licenseFile;

	private License license;

	private final String product;

	@Override
	public boolean isLicenseExpired() {
		// A valid cached license answers false without touching the disk, while a missing or
		// expired one triggers a re-read, so a renewed file is picked up on the next call.
		if (license == null || (LocalDate.now().isAfter(license.getExpiresAfter()))) {
			readLicense();
			// After a failed read, license keeps its old value, which may be null or still
			// expired.
			return license==null || LocalDate.now().isAfter(license.getExpiresAfter());
		}
		return false;
	}

	@Override
	public License getLicense() {
		return license;
	}

	/**
	 * Both fields are assigned before isLicenseExpired runs, because readLicense needs licenseFile
	 * and compares against product.
	 */
	public LicenseServiceImpl(String licenseFileName, String product) throws IOException {
		this.product = product;
		this.licenseFile = new File(licenseFileName);

		if (isLicenseExpired()) {
			log.warn("*** Please contact your Examplesoft sales representative to obtain a valid license.");
			log.warn("*** Place a valid license in {} to continue using the product.", licenseFile.getAbsolutePath());
		}
	}

	private void readLicense() {
		String licenseFilePath = licenseFile.getAbsolutePath();
		if (!licenseFile.exists()) {
			log.warn("*** License file {} not found.", licenseFilePath);
		} else {
			try {
				License readLicense;
				log.info("Reading license from file {}", licenseFilePath);
				readLicense = LicenseReader.readLicense(licenseFile);
				log.info("Product              : {}", readLicense.getProduct());
				log.info("Licensed to          : {}", readLicense.getLicensedTo());
				log.info("License contact      : {}", readLicense.getContact());
				if (readLicense.getRepositoryId() != null) {
					log.info("Repository Id        : {}", readLicense.getRepositoryId());
				}
				log.info("License expires after: {}", readLicense.getExpiresAfter());

				// Because of the return, a license for another product is not kept and the expiry
				// warning below is skipped.
				if (!readLicense.getProduct().equals(product)) {
					log.warn("*** License is not for " + product);
					return;
				} else {
					license = readLicense;
				}

			} catch (InvalidLicenseException ex) {
				log.warn("*** License is invalid: {}", ex.getMessage());
				return;
			} catch (UnableToValidateLicenseException ex) {
				log.warn("*** License could not be validated.", licenseFilePath);
				log.warn(ex.getMessage(), ex);
				return;
			}

			// Reached only after the assignment above, so license is non-null here.
			if (LocalDate.now().isAfter(license.getExpiresAfter())){
				log.warn("*** License has expired.");
			}
		}
	}
}
