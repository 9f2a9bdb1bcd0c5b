/*
 * Wraps a serializable task and delegates each SerializableTask getter to it, so the view carries
 * the task's id, state, dates, step counters, metadata, owner and package dependencies and nothing
 * outside that interface. TaskWithStepsView extends it and reads the same protected field.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskPackageDependency;
import com.torrotro.deployit.engine.api.execution.SerializableTask;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/** A task as the /task resource shows it: its state without its block tree. */
public class TaskStateView implements SerializableTask {
    /**
     * Protected so that subclasses can inspect the wrapped task, as TaskWithStepsView does to
     * choose between its step list and its block tree.
     */
    protected final SerializableTask task;

    public TaskStateView(SerializableTask task) {
        this.task = task;
    }

    @Override public String getId() { return task.getId(); }
    @Override public String getDescription() { return task.getDescription(); }
    /**
     * Every getter reads the task again on each call, so the view reflects the task as it is when
     * it is serialized.
     */
    @Override public TaskExecutionState getState() { return task.getState(); }
    @Override public DateTime getScheduledDate() { return task.getScheduledDate(); }
    @Override public DateTime getStartDate() { return task.getStartDate(); }
    @Override public DateTime getCompletionDate() { return task.getCompletionDate(); }
    @Override public int getNrSteps() { return task.getNrSteps(); }
    @Override public int getCurrentStepNr() { return task.getCurrentStepNr(); }
    @Override public List<Integer> getCurrentStepNrs() { return task.getCurrentStepNrs(); }
    @Override public Map<String, String> getMetadata() { return task.getMetadata(); }
    @Override public int getFailureCount() { return task.getFailureCount(); }
    @Override public String getOwner() { return task.getOwner(); }
    @Override public List<TaskPackageDependency> getPackageDependencies() { return task.getPackageDependencies(); }
}
