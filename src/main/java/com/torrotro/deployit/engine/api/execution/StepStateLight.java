package com.torrotro.deployit.engine.api.execution;

import org.joda.time.DateTime;

/**
 * The part of a step that task listings show.
 */
public interface StepStateLight {

    String getDescription();

    StepExecutionState getState();

    String getLog();

    DateTime getCompletionDate();

    int getFailureCount();
}
