package com.torrotro.deployit.engine.api.execution;

/**
 * Task states of the older engine, which knew no queueing or cancelling step.
 */
public enum TaskExecutionState2 {
    PENDING, EXECUTING, EXECUTED, STOPPED, FAILED, ABORTED, CANCELLED, DONE
}
