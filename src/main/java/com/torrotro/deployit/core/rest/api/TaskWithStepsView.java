package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.execution.SerializableTask;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;

/** A task as the /task resource shows it with its steps, numbered from 1, and without its block tree. */
public class TaskWithStepsView extends TaskStateView implements TaskWithSteps {

    public TaskWithStepsView(SerializableTask task) {
        super(task);
    }

    @Override public List<StepState> getSteps() { return ((TaskWithSteps) task).getSteps(); }
    @Override public StepState getStep(int stepNr) { return ((TaskWithSteps) task).getStep(stepNr); }
}
