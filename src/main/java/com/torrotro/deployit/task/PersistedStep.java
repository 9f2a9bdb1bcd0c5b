/*
 * A Step that keeps only a description; running it always logs an error and returns false, so it
 * reports failure.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;

public class PersistedStep implements Step {
    private final String description;

    public PersistedStep(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        ctx.logError("Persisted steps cannot be executed");
        return false;
    }

}
