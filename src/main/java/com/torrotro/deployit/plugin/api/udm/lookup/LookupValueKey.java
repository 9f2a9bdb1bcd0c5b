package com.torrotro.deployit.plugin.api.udm.lookup;

import com.torrotro.deployit.plugin.api.udm.ExternalProperty;

/** A property's value as the key that a {@link LookupValueProvider} CI (by its id) looks up. */
public class LookupValueKey implements ExternalProperty {
    private final String key;
    private final String providerId;

    public LookupValueKey(String key, String providerId) {
        this.key = key;
        this.providerId = providerId;
    }

    public String getKey() {
        return key;
    }

    public String getProviderId() {
        return providerId;
    }

    @Override
    public String toString() {
        return "key [" + key + "] of [" + providerId + "]";
    }
}
