package com.torrotro.license;

/**
 * License file formats.
 */
public enum LicenseType {
    VERSION_1
}
