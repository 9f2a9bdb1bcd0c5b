/*
 * Archived node whose children are other archived blocks, run serially or in parallel according to
 * the flag. Path lookup and the flattened step list are delegated to the Archived helper over the
 * children, and the node reports no steps of its own.
 */
package com.torrotro.deployit.task.archive;

import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.CompositeBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import scala.Option;

import java.util.ArrayList;
import java.util.List;

/** An archived serial or parallel block. */
public class ArchivedCompositeBlock extends ArchivedAbstractBlock implements CompositeBlockState {
    /**
     * Starts empty, so an instance that was never given children iterates without error; the
     * setter may still replace the list with null.
     */
    private List<BlockState> blocks = new ArrayList<>();
    private boolean parallel;

    @Override
    public List<BlockState> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<BlockState> blocks) {
        this.blocks = blocks;
    }

    @Override
    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    @Override
    public Boolean hasSteps() {
        // Steps belong only to descendant step blocks, so this answers false even when getStepList
        // is not empty.
        return false;
    }

    @Override
    public Option<Block> getBlock(BlockPath path) {
        return Archived.child(this, blocks, path);
    }

    @Override
    public List<StepState> getStepList() {
        return Archived.steps(blocks);
    }
}
