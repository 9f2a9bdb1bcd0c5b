package com.torrotro.license;

import java.util.EnumMap;
import java.util.List;

import org.joda.time.LocalDate;

import static com.torrotro.license.LicenseProperty.EXPIRES_AFTER;
import static com.torrotro.license.v1.License.LICENSE_DATE_FORMAT;
import static java.lang.String.format;

/**
 * A license read from a file whose signature was verified; only {@link LicenseReader} makes one.
 */
public abstract class License {

    public static class LicensePropertyMap extends EnumMap<LicenseProperty, String> {
        public LicensePropertyMap() {
            super(LicenseProperty.class);
        }
    }

    private final LicensePropertyMap values;

    protected License(LicensePropertyMap values) {
        this.values = values;
    }

    public abstract String preamble();

    public abstract List<LicenseProperty> getLicenseProperties();

    public abstract List<LicenseProperty> getRequiredProperties();

    public String getStringValue(LicenseProperty property) {
        return values.get(property);
    }

    public boolean hasLicenseProperty(LicenseProperty property) {
        return values.containsKey(property);
    }

    /**
     * Expired once today is after the "Expires after" date; the date itself is still valid. A license
     * without that date does not expire.
     */
    public boolean isDateExpired() {
        return hasLicenseProperty(EXPIRES_AFTER) && LocalDate.now().isAfter(expiresAfter());
    }

    /**
     * Every property must belong to the format, every required one must have a value, and the expiry
     * date must be an ISO date.
     */
    public void validateLicenseFormat() {
        for (LicenseProperty p : values.keySet()) {
            if (!getLicenseProperties().contains(p)) {
                throw new InvalidLicenseException(format("Property %s is not part of a %s license", p, preamble()));
            }
        }
        for (LicenseProperty p : getRequiredProperties()) {
            if (values.getOrDefault(p, "").trim().isEmpty()) {
                throw new InvalidLicenseException(format("License property %s is missing", p));
            }
        }
        if (hasLicenseProperty(EXPIRES_AFTER)) {
            expiresAfter();
        }
    }

    private LocalDate expiresAfter() {
        try {
            return LocalDate.parse(getStringValue(EXPIRES_AFTER), LICENSE_DATE_FORMAT);
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseException(format("Unable to parse date '%s'", getStringValue(EXPIRES_AFTER)));
        }
    }
}
