package com.torrotro.deployit.engine.api.execution;

import com.torrotro.deployit.engine.api.dto.AbstractDto;

/**
 * The blocks and steps a deployment would run, shown before the task is created.
 */
public class TaskPreviewBlock extends AbstractDto {

    private String id;
    private BlockState block;

    public TaskPreviewBlock() {
    }

    public TaskPreviewBlock(String id, BlockState block) {
        this.id = id;
        this.block = block;
    }

    public String getId() {
        return id;
    }

    public BlockState getBlock() {
        return block;
    }
}
