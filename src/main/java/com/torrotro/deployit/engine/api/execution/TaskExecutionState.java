package com.torrotro.deployit.engine.api.execution;

import java.util.EnumSet;

/**
 * Where a task is in its life. EXECUTED, STOPPED, FAILED and ABORTED wait for the user (archive,
 * restart or cancel); DONE and CANCELLED end the task for good.
 */
public enum TaskExecutionState {
    UNREGISTERED, PENDING, QUEUED, EXECUTING, EXECUTED, STOPPED, FAILED, ABORTED, CANCELLING, CANCELLED, DONE;

    private static final EnumSet<TaskExecutionState> PASSIVE_AFTER_EXECUTING = EnumSet.of(EXECUTED, STOPPED, FAILED, ABORTED);

    /** The task has ended and will not run again. */
    public boolean isFinal() {
        return this == DONE || this == CANCELLED;
    }

    /** The task has stopped running steps and waits for the user. */
    public boolean isPassiveAfterExecuting() {
        return PASSIVE_AFTER_EXECUTING.contains(this);
    }
}
