package com.torrotro.deployit.engine.spi.command.util;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * One item of a bulk update: its stored state (null when it is new) and its new state.
 */
public class Update {
    private final ConfigurationItem previousCi;
    private final ConfigurationItem newCi;

    public Update(ConfigurationItem previousCi, ConfigurationItem newCi) {
        this.previousCi = previousCi;
        this.newCi = newCi;
    }

    public ConfigurationItem getPreviousCi() {
        return previousCi;
    }

    public ConfigurationItem getNewCi() {
        return newCi;
    }
}
