/*
 * A create step that runs its parent's execution and then reports failure. Its description states
 * the step number, delay and log size.
 */
package com.torrotro.deployit.plugin.test.v3.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.test.v3.DummyContainer;

public class FailingCreateStep extends TestCreateStep {

    public FailingCreateStep(DummyContainer testCi, int stepNr) {
        super(testCi, stepNr);
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) {
        // The parent's result is discarded, so the step returns FAIL even when the parent's work
        // succeeded.
        super.execute(ctx);
        return StepExitCode.FAIL;
    }

    @Override
    public String getDescription() {
        return "Test step (# " + stepNr + "), failing after " + stepDelay + "ms and generating " + logAmountInKb + "KB of logs";
    }
}
