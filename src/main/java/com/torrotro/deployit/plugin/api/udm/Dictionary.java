package com.torrotro.deployit.plugin.api.udm;

import java.util.HashMap;
import java.util.Map;

/** Placeholder values for the deployments to an environment, plain and encrypted. */
@Metadata(root = Metadata.ConfigurationItemRoot.ENVIRONMENTS, description = "A map of placeholder keys to values.")
public class Dictionary extends AbstractDictionary {
    @Property(required = false, description = "The placeholder keys and their values.")
    private Map<String, String> entries = new HashMap<>();

    @Property(required = false, password = true, description = "The placeholder keys and their secret values.")
    private Map<String, String> encryptedEntries = new HashMap<>();

    @Override
    public String getValue(String key) {
        return entries.containsKey(key) ? entries.get(key) : encryptedEntries.get(key);
    }

    @Override
    public Map<String, String> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }

    public Map<String, String> getEncryptedEntries() {
        return encryptedEntries;
    }
}
