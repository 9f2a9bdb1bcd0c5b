package com.torrotro.license.service;

import com.torrotro.license.License;

public interface LicenseService {

	/**
	 * @return whether no valid, unexpired license is available
	 */
	boolean isLicenseExpired();

	/**
	 * @return The license
	 */
	License getLicense();

	/**
	 * Reads the license file again.
	 */
	void reload();

	/**
	 * Throws unless a valid, unexpired license for the product is available.
	 */
	void validate();
}
