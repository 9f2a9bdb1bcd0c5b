package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Placeholder values for the deployments to an environment, plain and encrypted, optionally only for some containers and
 * applications (empty means all). The dictionaries of secret stores read theirs there ({@link AbstractDictionary}).
 */
@Metadata(root = Metadata.ConfigurationItemRoot.ENVIRONMENTS, description = "A map of placeholder keys to values.")
public class Dictionary extends BaseConfigurationItem {
    @Property(required = false, description = "Only deployeds to these containers get the values.")
    private Set<Container> restrictToContainers = new HashSet<>();

    @Property(required = false, description = "Only deployeds of these applications get the values.")
    private Set<Application> restrictToApplications = new HashSet<>();

    @Property(required = false, description = "The placeholder keys and their values.")
    private Map<String, String> entries = new HashMap<>();

    @Property(required = false, password = true, description = "The placeholder keys and their secret values.")
    private Map<String, String> encryptedEntries = new HashMap<>();

    /** The value of the key, or null. */
    public String getValue(String key) {
        return entries.containsKey(key) ? entries.get(key) : encryptedEntries.get(key);
    }

    public Map<String, String> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }

    public Map<String, String> getEncryptedEntries() {
        return encryptedEntries;
    }

    public Set<Container> getRestrictToContainers() {
        return restrictToContainers;
    }

    public Set<Application> getRestrictToApplications() {
        return restrictToApplications;
    }
}
