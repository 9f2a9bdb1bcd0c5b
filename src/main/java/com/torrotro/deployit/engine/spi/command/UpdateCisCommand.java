package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.engine.spi.command.util.Update;
import java.util.List;

/**
 * Create or update several configuration items at once; an update without a previous item creates it.
 */
public class UpdateCisCommand extends RepositoryBaseCommand {
    private final List<Update> updates;

    public UpdateCisCommand(List<Update> updates) {
        this.updates = updates;
    }

    public List<Update> getUpdates() {
        return updates;
    }
}
