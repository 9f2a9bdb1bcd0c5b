package com.torrotro.deployit.engine.api.execution;

/**
 * The top block of a task, holding its phases.
 */
public interface PhaseContainerState extends BlockState {

    Iterable<PhaseState> getBlocks();
}
