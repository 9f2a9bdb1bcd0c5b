/*
 * Wraps a TaskStep as a StepState for a task preview. Every getter forwards to the step, except
 * getLog, which shows the preview contents when the underlying step can preview itself.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.plugin.api.flow.PreviewStep;

import java.util.Map;

import org.joda.time.DateTime;

/** A step of a task preview whose log shows what the step will do, when the step can preview itself. */
public class PreviewStepAdapter implements StepState {
    private final TaskStep step;

    public PreviewStepAdapter(TaskStep step) {
        this.step = step;
    }

    /**
     * A step that is not a PreviewStep, or whose getPreview returns null, falls back to its real
     * log. getPreview is called twice, so both calls must give the same answer.
     */
    @Override public String getLog() {
        return step.step() instanceof PreviewStep && ((PreviewStep) step.step()).getPreview() != null
                ? ((PreviewStep) step.step()).getPreview().getContents() : step.getLog();
    }
    @Override public String getDescription() { return step.getDescription(); }
    @Override public StepExecutionState getState() { return step.getState(); }
    @Override public DateTime getStartDate() { return step.getStartDate(); }
    @Override public DateTime getCompletionDate() { return step.getCompletionDate(); }
    @Override public int getFailureCount() { return step.getFailureCount(); }
    @Override public Map<String, String> getMetadata() { return step.getMetadata(); }
    @Override public boolean isSkippable() { return step.isSkippable(); }
    @Override public boolean isMarkedForSkip() { return step.isMarkedForSkip(); }
}
