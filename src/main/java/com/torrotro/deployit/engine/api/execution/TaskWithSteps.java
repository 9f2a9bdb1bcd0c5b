package com.torrotro.deployit.engine.api.execution;

import java.util.List;

/**
 * A task with its steps in one flat list.
 */
public interface TaskWithSteps extends SerializableTask {

    List<StepState> getSteps();

    /** The step with the given number, counted from 1. */
    StepState getStep(int stepNr);
}
