package com.torrotro.deployit.engine.spi.execution;

/** Told by the engine of every change of a task's state and of its steps' states. */
public interface ExecutionStateListener {
    void stepStateChanged(StepExecutionStateEvent event);

    void taskStateChanged(TaskExecutionStateEvent event);
}
