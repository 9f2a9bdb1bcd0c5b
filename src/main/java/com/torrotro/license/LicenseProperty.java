package com.torrotro.license;

import static java.lang.String.format;

/**
 * The properties a license file can carry, each written as "Name: value" in the signed part of the file.
 */
public enum LicenseProperty {
    PRODUCT("Product"),
    LICENSED_TO(com.torrotro.license.v1.License.LP_LICENSED_TO),
    CONTACT(com.torrotro.license.v1.License.LP_CONTACT),
    REPOSITORY_ID("Repository id"),
    EXPIRES_AFTER(com.torrotro.license.v1.License.LP_EXPIRES_AFTER),
    MAX_NUMBER_OF_USERS("Maximum number of users"),
    MAX_NUMBER_OF_CIS("Maximum number of configuration items"),
    LICENSED_PLUGINS("Licensed plugins"),
    SUPPORT_POLICY("Support policy");

    private final String name;

    LicenseProperty(String name) {
        this.name = name;
    }

    /** The property written under this exact (case-sensitive) name. */
    static LicenseProperty byName(String name) {
        for (LicenseProperty p : values()) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        throw new InvalidLicenseException(format("Unknown license property '%s'", name));
    }
}
