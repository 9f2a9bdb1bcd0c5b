/*
 * Bulk counterpart of the single-item create command; it keeps the caller's list itself, not a
 * copy, so later changes to that list show through getCis.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import java.util.List;

/**
 * Create several configuration items at once.
 */
public class CreateCisCommand extends RepositoryBaseCommand {
    private final List<ConfigurationItem> cis;

    public CreateCisCommand(List<ConfigurationItem> cis) {
        this.cis = cis;
    }

    public List<ConfigurationItem> getCis() {
        return cis;
    }
}
