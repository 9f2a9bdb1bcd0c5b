/*
 * Adapts an old-style ExecutionContextListener to the execution state listener interface. Step
 * events are ignored, and each task event that leaves EXECUTING calls contextDestroyed on the
 * wrapped listener. The name only labels the trigger in toString.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.plugin.api.execution.ExecutionContextListener;

/**
 * Holds an execution context attribute that is an old-style {@link ExecutionContextListener} and tells it the
 * context is destroyed when the task stops executing.
 */
public class OldExecutionContextListenerCleanupTrigger implements ExecutionStateListener {
    private final String name;
    private final ExecutionContextListener listener;

    public OldExecutionContextListenerCleanupTrigger(String name, ExecutionContextListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /**
     * Gives access to the original context attribute behind this trigger.
     */
    public ExecutionContextListener getWrappedListener() {
        return listener;
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        // Fires on any move out of EXECUTING, whatever the new state. Nothing records that it
        // already fired, so a task that re-enters EXECUTING and leaves it again triggers
        // contextDestroyed a second time.
        if (event.previousState() == TaskExecutionState.EXECUTING && event.currentState() != TaskExecutionState.EXECUTING) {
            listener.contextDestroyed();
        }
    }

    @Override
    public String toString() {
        return "cleanup trigger of " + name;
    }
}
