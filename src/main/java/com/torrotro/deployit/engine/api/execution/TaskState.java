package com.torrotro.deployit.engine.api.execution;

import java.util.List;
import java.util.Map;
import org.joda.time.DateTime;

/**
 * A task as the REST interface shows it.
 */
public interface TaskState {

    String getId();

    String getDescription();

    TaskExecutionState getState();

    DateTime getScheduledDate();

    DateTime getStartDate();

    DateTime getCompletionDate();

    int getNrSteps();

    int getCurrentStepNr();

    List<Integer> getCurrentStepNrs();

    Map<String, String> getMetadata();

    int getFailureCount();

    String getOwner();

    List<TaskPackageDependency> getPackageDependencies();

    /** The state in the coarser states of TaskExecutionState2 (queued counts as pending, cancelling as cancelled). */
    default TaskExecutionState2 getState2() {
        switch (getState()) {
            case UNREGISTERED: case QUEUED: return TaskExecutionState2.PENDING;
            case CANCELLING: return TaskExecutionState2.CANCELLED;
            default: return TaskExecutionState2.valueOf(getState().name());
        }
    }
}
