package com.torrotro.deployit.engine.api.execution;

import java.util.List;

/**
 * A block made of other blocks, run one after the other or in parallel.
 */
public interface CompositeBlockState extends BlockState {

    List<BlockState> getBlocks();

    boolean isParallel();
}
