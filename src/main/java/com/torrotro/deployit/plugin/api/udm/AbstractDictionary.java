package com.torrotro.deployit.plugin.api.udm;

import java.util.Map;

/** Base of the dictionaries whose values a secret store holds: they read each value and their entries there. */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.ENVIRONMENTS)
public abstract class AbstractDictionary extends Dictionary {
    @Override
    public abstract String getValue(String key);

    @Override
    public abstract Map<String, String> getEntries();
}
