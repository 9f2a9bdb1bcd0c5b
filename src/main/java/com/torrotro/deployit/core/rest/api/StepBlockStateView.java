/*
 * Wraps a step block and delegates each StepBlockState getter to it, except hasSteps, which always
 * answers true. Callers see the block only through the methods of that interface.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.execution.BlockExecutionState;
import com.torrotro.deployit.engine.api.execution.SatelliteConnectionState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;

import java.util.List;

/** A step block as the task resources answer it: the block's own state and steps, without the engine's block. */
public class StepBlockStateView implements StepBlockState {
    /**
     * The wrapped block that every getter except hasSteps reads from.
     */
    private final StepBlockState block;

    public StepBlockStateView(StepBlockState block) {
        this.block = block;
    }

    @Override public String getId() { return block.getId(); }
    @Override public String getDescription() { return block.getDescription(); }
    @Override public BlockExecutionState getState() { return block.getState(); }
    /**
     * Constant true; the wrapped block is not asked.
     */
    @Override public Boolean hasSteps() { return true; }
    @Override public SatelliteConnectionState getSatelliteConnectionState() { return block.getSatelliteConnectionState(); }
    @Override public List<StepState> getSteps() { return block.getSteps(); }
}
