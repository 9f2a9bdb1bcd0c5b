/*
 * Carries one change of a task's execution state; Transitions.checkTransition compares
 * previousState and currentState to detect a specific move.
 */
package com.torrotro.deployit.engine.spi.execution;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

/** A task went from previousState to currentState. */
public interface TaskExecutionStateEvent {
    TaskExecutionState previousState();

    TaskExecutionState currentState();

    TaskWithSteps task();
}
