/*
 * Carries the source id and the full target id as given; unlike RenameCiCommand it takes a whole
 * id rather than a new name, and carries no type.
 */
package com.torrotro.deployit.engine.spi.command;

/**
 * Move a configuration item to a new id.
 */
public class MoveCiCommand extends RepositoryBaseCommand {
    private final String id;
    private final String targetId;

    public MoveCiCommand(String id, String targetId) {
        this.id = id;
        this.targetId = targetId;
    }

    public String getId() {
        return id;
    }

    public String getTargetId() {
        return targetId;
    }
}
