package com.torrotro.deployit.plugin.api.udm.lookup;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** A CI that looks up values (e.g. secrets in a vault) by key. */
public interface LookupValueProvider extends ConfigurationItem {
    /** The value of the key; password says the value is a secret. */
    String lookup(String key, boolean password);

    default boolean isHealthy() {
        return true;
    }
}
