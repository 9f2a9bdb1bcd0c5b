package com.torrotro.deployit.engine.spi.execution;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;

public final class Transitions {
    private Transitions() {
    }

    /** True when the event moves the task from {@code from} to {@code to}. */
    public static boolean checkTransition(TaskExecutionStateEvent event, TaskExecutionState from, TaskExecutionState to) {
        return event.previousState() == from && event.currentState() == to;
    }
}
