package com.torrotro.deployit.engine.spi.command;

/**
 * Delete a configuration item (with what lies under it).
 */
public class DeleteCiCommand extends RepositoryBaseCommand {
    private final String id;

    public DeleteCiCommand(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
