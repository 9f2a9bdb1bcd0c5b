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
}
