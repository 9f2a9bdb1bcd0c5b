/*
 * Unchecked XltException that has only the implicit no-argument constructor.
 */
package com.torrotro.xltest.service.licenseinstallservice;

import com.torrotro.xlt.plugin.api.XltException;

public class LicenseFileAccessException extends RuntimeException implements XltException {
}
