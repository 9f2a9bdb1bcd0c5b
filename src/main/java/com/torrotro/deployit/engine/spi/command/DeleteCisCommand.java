/*
 * Holds the ids of the items to delete in the caller's own list; the user and roles are set on the
 * base class.
 */
package com.torrotro.deployit.engine.spi.command;

import java.util.List;

/**
 * Delete several configuration items at once.
 */
public class DeleteCisCommand extends RepositoryBaseCommand {
    private final List<String> ids;

    public DeleteCisCommand(List<String> ids) {
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }
}
