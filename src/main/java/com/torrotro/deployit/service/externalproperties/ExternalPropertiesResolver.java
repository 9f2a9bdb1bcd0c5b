package com.torrotro.deployit.service.externalproperties;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;

/**
 * Both overloads return nothing and change the given items, writing resolved values into them.
 */
public interface ExternalPropertiesResolver {
    /**
     * Retrieve the external properties and insert the relevant values in their place.
     */
    void resolveExternalProperties(ConfigurationItem... items);

    /**
     * Retrieve the external properties and insert the relevant values in their place.
     */
    void resolveExternalProperties(Collection<? extends ConfigurationItem> items);
}
