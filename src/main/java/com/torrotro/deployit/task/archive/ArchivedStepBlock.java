/*
 * Leaf of the archived block tree. It holds its steps directly, reports having steps, and is found
 * only when no path elements remain.
 */
package com.torrotro.deployit.task.archive;

import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import scala.Option;

import java.util.ArrayList;
import java.util.List;

/** An archived block of steps. */
public class ArchivedStepBlock extends ArchivedAbstractBlock implements StepBlockState {
    private List<StepState> steps = new ArrayList<>();

    @Override
    public List<StepState> getSteps() {
        return steps;
    }

    public void setSteps(List<StepState> steps) {
        this.steps = steps;
    }

    @Override
    public Boolean hasSteps() {
        return true;
    }

    @Override
    public Option<Block> getBlock(BlockPath path) {
        // A leaf has no children, so any remaining path element yields an empty Option, while an
        // empty path yields this block.
        return path.elems().isEmpty() ? Option.apply(this) : Option.empty();
    }

    @Override
    public List<StepState> getStepList() {
        // Returns the same list object as getSteps, not a copy.
        return steps;
    }
}
