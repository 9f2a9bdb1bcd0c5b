package com.torrotro.deployit.engine.api.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Property values (by property name) a repository query matches configuration items on.
 */
public class ConfigurationItemProperties extends AbstractDto {
    private Map<String, String> properties = new HashMap<>();

    public ConfigurationItemProperties() {
    }

    public ConfigurationItemProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
