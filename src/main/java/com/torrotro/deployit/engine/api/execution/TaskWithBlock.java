package com.torrotro.deployit.engine.api.execution;

import java.util.List;

/**
 * A task with its steps in a tree of blocks.
 */
public interface TaskWithBlock extends SerializableTask {

    BlockState getBlock();

    /** Ids of the blocks that are running now. */
    List<String> getActiveBlocks();
}
