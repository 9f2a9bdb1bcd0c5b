package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.CompositeBlockState;
import com.torrotro.deployit.engine.api.execution.SerializableTask;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.ArrayList;
import java.util.List;

/**
 * A task as the /task resource shows it with its steps, numbered from 1, and without its block tree:
 * a task with blocks gives the flat list of its steps, in block order.
 */
public class TaskWithStepsView extends TaskStateView implements TaskWithSteps {

    public TaskWithStepsView(SerializableTask task) {
        super(task);
    }

    @Override
    public List<StepState> getSteps() {
        if (task instanceof TaskWithSteps) {
            return ((TaskWithSteps) task).getSteps();
        }
        List<StepState> steps = new ArrayList<>();
        addSteps(((TaskWithBlock) task).getBlock(), steps);
        return steps;
    }

    private static void addSteps(BlockState block, List<StepState> steps) {
        if (block instanceof StepBlockState) {
            steps.addAll(((StepBlockState) block).getSteps());
        } else if (block instanceof CompositeBlockState) {
            ((CompositeBlockState) block).getBlocks().forEach(b -> addSteps(b, steps));
        }
    }

    @Override
    public StepState getStep(int stepNr) {
        return getSteps().get(stepNr - 1);
    }
}
