/*
 * Immutable repository command that renames an item, holding its id, the new name and its type,
 * all set once in the constructor.
 */
package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Rename a configuration item (of the given type), keeping its parent.
 */
public class RenameCiCommand extends RepositoryBaseCommand {
    private final String id;
    /**
     * A bare name rather than a full id, so the parent part of id is left as it is.
     */
    private final String newName;
    private final Type type;

    public RenameCiCommand(String id, String newName, Type type) {
        this.id = id;
        this.newName = newName;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getNewName() {
        return newName;
    }

    public Type getType() {
        return type;
    }
}
