/*
 * Holds a static helper that casts a configuration item to a requested subtype after checking its
 * runtime class, failing through Checks.checkArgument otherwise.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

final class DeploymentUtils {

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private DeploymentUtils() {}
    static <T extends ConfigurationItem> T checkAndCast(ConfigurationItem ci, Class<T> clazz) {
        Checks.checkArgument(clazz.isAssignableFrom(ci.getClass()), "%s is not a %s", ci, clazz.getSimpleName());
        return clazz.cast(ci);
    }
}
