package com.torrotro.deployit.engine.spi.command;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Copy a configuration item (of the given type) to a new id.
 */
public class CopyCiCommand extends RepositoryBaseCommand {
    private final String id;
    private final String targetId;
    private final Type type;

    public CopyCiCommand(String id, String targetId, Type type) {
        this.id = id;
        this.targetId = targetId;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getTargetId() {
        return targetId;
    }

    public Type getType() {
        return type;
    }
}
