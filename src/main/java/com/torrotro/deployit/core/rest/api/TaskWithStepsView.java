package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.CompositeBlockState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskPackageDependency;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/** A task with blocks seen as the older flat list of its steps, in block order. */
public class TaskWithStepsView implements TaskWithSteps {
    private final TaskWithBlock task;

    public TaskWithStepsView(TaskWithBlock task) {
        this.task = task;
    }

    @Override
    public List<StepState> getSteps() {
        List<StepState> steps = new ArrayList<>();
        addSteps(task.getBlock(), steps);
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

    @Override public String getId() { return task.getId(); }
    @Override public String getDescription() { return task.getDescription(); }
    @Override public TaskExecutionState getState() { return task.getState(); }
    @Override public DateTime getScheduledDate() { return task.getScheduledDate(); }
    @Override public DateTime getStartDate() { return task.getStartDate(); }
    @Override public DateTime getCompletionDate() { return task.getCompletionDate(); }
    @Override public int getNrSteps() { return task.getNrSteps(); }
    @Override public int getCurrentStepNr() { return task.getCurrentStepNr(); }
    @Override public List<Integer> getCurrentStepNrs() { return task.getCurrentStepNrs(); }
    @Override public Map<String, String> getMetadata() { return task.getMetadata(); }
    @Override public int getFailureCount() { return task.getFailureCount(); }
    @Override public String getOwner() { return task.getOwner(); }
    @Override public List<TaskPackageDependency> getPackageDependencies() { return task.getPackageDependencies(); }
}
