package com.torrotro.deployit.engine.spi.execution;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

/** A step of a task went from previousState to currentState. */
public interface StepExecutionStateEvent {
    StepExecutionState previousState();

    StepExecutionState currentState();

    StepState step();

    TaskWithSteps task();
}
