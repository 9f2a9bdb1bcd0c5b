package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.HashMap;
import java.util.Map;

/** Placeholder values for the deployments to an environment. */
@Metadata(root = Metadata.ConfigurationItemRoot.ENVIRONMENTS, description = "A map of placeholder keys to values.")
public class Dictionary extends BaseConfigurationItem {
    @Property(required = false, description = "The placeholder keys and their values.")
    private Map<String, String> entries = new HashMap<>();

    public Map<String, String> getEntries() {
        return entries;
    }

    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }
}
