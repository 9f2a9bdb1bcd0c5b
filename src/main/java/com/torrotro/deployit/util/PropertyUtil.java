package com.torrotro.deployit.util;

import java.util.Properties;

public final class PropertyUtil {

    private PropertyUtil() {
    }

    /** The int value of the key, or the default when the key is absent or not a number. */
    public static int parseIntSilent(Properties properties, String key, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
