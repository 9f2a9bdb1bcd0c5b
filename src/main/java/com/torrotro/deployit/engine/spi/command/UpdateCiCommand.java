/*
 * Holds the stored and the new state of one configuration item, both fixed at construction; the
 * user and roles it runs for come from the base class.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Replace a stored configuration item (previous) by its new state.
 */
public class UpdateCiCommand extends RepositoryBaseCommand {
    private final ConfigurationItem previous;
    private final ConfigurationItem ci;

    public UpdateCiCommand(ConfigurationItem previous, ConfigurationItem ci) {
        this.previous = previous;
        this.ci = ci;
    }

    public ConfigurationItem getPrevious() {
        return previous;
    }

    public ConfigurationItem getCi() {
        return ci;
    }
}
