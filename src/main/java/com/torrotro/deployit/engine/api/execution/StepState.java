package com.torrotro.deployit.engine.api.execution;

import java.util.Map;
import org.joda.time.DateTime;

/**
 * A step of a task as the REST interface shows it.
 */
public interface StepState extends StepStateLight {

    DateTime getStartDate();

    Map<String, String> getMetadata();

    boolean isSkippable();

    boolean isMarkedForSkip();
}
