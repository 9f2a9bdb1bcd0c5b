/*
 * Carries the configuration item an inspection works on.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * An inspection (discovery) prepared for a configuration item.
 */
public class Inspection extends AbstractDto {
    private ConfigurationItem configurationItem;

    /**
     * Binding constructor; the item stays null until set.
     */
    public Inspection() {
    }

    public Inspection(ConfigurationItem configurationItem) {
        this.configurationItem = configurationItem;
    }

    public ConfigurationItem getConfigurationItem() {
        return configurationItem;
    }
}
