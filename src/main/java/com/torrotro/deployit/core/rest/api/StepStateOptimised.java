/*
 * Presents a StepState as a StepStateLight. Description, state and failure count are forwarded to
 * the wrapped step, while log, start date, completion date and metadata always return null.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.StepStateLight;

import java.util.Map;

import org.joda.time.DateTime;

public class StepStateOptimised implements StepStateLight {

    private final StepState wrapped;

    public StepStateOptimised(StepState wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public String getDescription() {
        return wrapped.getDescription();
    }

    @Override
    public StepExecutionState getState() {
        return wrapped.getState();
    }

    /**
     * Returns null instead of the wrapped step's log, so any caller reading it must handle null.
     */
    @Override
    public String getLog() {
        return null;
    }

    public DateTime getStartDate() {
        return null;
    }

    @Override
    public DateTime getCompletionDate() {
        return null;
    }

    @Override
    public int getFailureCount() {
        return wrapped.getFailureCount();
    }

    public Map<String, String> getMetadata() {
        return null;
    }
}
