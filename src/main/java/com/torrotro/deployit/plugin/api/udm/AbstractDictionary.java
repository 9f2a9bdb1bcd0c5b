package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the dictionaries: placeholder values for deployments to an environment, optionally only for some
 * containers and applications (empty means all).
 */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.ENVIRONMENTS)
public abstract class AbstractDictionary extends BaseConfigurationItem {
    @Property(required = false, description = "Only deployeds to these containers get the values.")
    private Set<Container> restrictToContainers = new HashSet<>();

    @Property(required = false, description = "Only deployeds of these applications get the values.")
    private Set<Application> restrictToApplications = new HashSet<>();

    /** The value of the key, or null. */
    public abstract String getValue(String key);

    public abstract Map<String, String> getEntries();

    public Set<Container> getRestrictToContainers() {
        return restrictToContainers;
    }

    public Set<Application> getRestrictToApplications() {
        return restrictToApplications;
    }
}
