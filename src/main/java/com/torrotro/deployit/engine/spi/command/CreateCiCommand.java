/*
 * Repository command carrying one configuration item to create, fixed at construction; the user
 * and roles it runs for come from the base class.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * Create one configuration item.
 */
public class CreateCiCommand extends RepositoryBaseCommand {
    private final ConfigurationItem ci;

    public CreateCiCommand(ConfigurationItem ci) {
        this.ci = ci;
    }

    public ConfigurationItem getCi() {
        return ci;
    }
}
