package com.torrotro.deployit.engine.api.execution;

/**
 * Where a block of steps is in its life.
 */
public enum BlockExecutionState {
    PENDING, EXECUTING, STOPPED, FAILED, ABORTED, DONE
}
