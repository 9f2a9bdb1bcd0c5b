package com.torrotro.deployit.engine.api.execution;

/**
 * Where a step is in its life. SKIP marks a step the user chose to skip; it becomes SKIPPED when
 * the task reaches it.
 */
public enum StepExecutionState {
    PENDING, SKIP, EXECUTING, PAUSED, FAILED, DONE, SKIPPED;

    /** The step has run or been skipped, so a resumed task does not run it again. */
    public boolean isFinal() {
        return this == DONE || this == SKIPPED;
    }
}
