/*
 * Presents another archived block as a phase. It copies that block's id and description once, at
 * construction, and forwards state, path lookup and step list to it. The phase therefore adds a
 * level to the container's list without consuming a path element.
 */
package com.torrotro.deployit.task.archive;

import com.torrotro.deployit.engine.api.execution.BlockExecutionState;
import com.torrotro.deployit.engine.api.execution.PhaseState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import scala.Option;

import java.util.List;

/** An archived phase; it has the path of the block it wraps, which a path leads to. */
public class ArchivedPhase extends ArchivedAbstractBlock implements PhaseState {
    public final ArchivedAbstractBlock underlyingBlock;

    public ArchivedPhase(ArchivedAbstractBlock underlyingBlock) {
        this.underlyingBlock = underlyingBlock;
        // Copied once, so later changes to the wrapped block's id or description do not show here.
        setId(underlyingBlock.getId());
        setDescription(underlyingBlock.getDescription());
    }

    public ArchivedAbstractBlock getBlock() {
        return underlyingBlock;
    }

    @Override
    public BlockExecutionState getState() {
        // State is read from the wrapped block on every call, unlike id and description.
        return underlyingBlock.getState();
    }

    @Override
    public Boolean hasSteps() {
        return false;
    }

    @Override
    public Option<Block> getBlock(BlockPath path) {
        // The path is passed on unchanged, so a path that leads to the phase is resolved entirely
        // by the wrapped block.
        return underlyingBlock.getBlock(path);
    }

    @Override
    public List<StepState> getStepList() {
        return underlyingBlock.getStepList();
    }
}
