/*
 * Describes the version 1 license format: its preamble marker, the six properties it may carry,
 * the three it requires, and a format check that adds a product-name rule after the base class's
 * checks.
 */
package com.torrotro.license;

import java.util.Arrays;
import java.util.List;

import static com.torrotro.license.LicenseProperty.CONTACT;
import static com.torrotro.license.LicenseProperty.EXPIRES_AFTER;
import static com.torrotro.license.LicenseProperty.LICENSED_TO;
import static com.torrotro.license.LicenseProperty.MAX_NUMBER_OF_USERS;
import static com.torrotro.license.LicenseProperty.PRODUCT;
import static com.torrotro.license.LicenseProperty.REPOSITORY_ID;
import static com.torrotro.license.LicenseType.VERSION_1;
import static java.util.Arrays.asList;

/**
 * V1 LICENSE format
 */
@Deprecated
public class LicenseVersion1 extends License {
    public static final LicenseType VERSION = VERSION_1;
    public static final String LICENSE_PREAMBLE_V1 = "--- License V1 ---";

    public LicenseVersion1(final LicensePropertyMap values) {
        super(values);
    }

    public LicenseType getLicenseVersion() {
        return VERSION_1;
    }

    @Override
    public String preamble() {
        return LICENSE_PREAMBLE_V1;
    }

    public List<LicenseProperty> getLicenseProperties() {
        return Arrays.asList(PRODUCT, LICENSED_TO, CONTACT, REPOSITORY_ID, EXPIRES_AFTER, MAX_NUMBER_OF_USERS);
    }

    public List<LicenseProperty> getRequiredProperties() {
        // These three are a subset of the six listed above.
        return Arrays.asList(PRODUCT, LICENSED_TO, CONTACT);
    }

    @Override
    public void validateLicenseFormat() {
        // The base checks run first, so the product rule below applies only to a license that
        // passed them.
        super.validateLicenseFormat();
        // The match is exact and case-sensitive, and a missing product value also fails it.
        if (!asList("XL Deploy", "Deployit", "XL Release").contains(getStringValue(PRODUCT))) {
            throw new LicenseProductException("License V1 only supports product 'XL Deploy', 'Deployit' or 'XL Release'");
        }
    }
}
