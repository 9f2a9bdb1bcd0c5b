package com.torrotro.deployit.plugin.test.v3.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.test.v3.DummyContainer;

/** Create step number stepNr on a DummyContainer: waits the container's step delay and writes its amount of log. */
public class TestCreateStep extends TestStep {
    protected final int stepNr;

    public TestCreateStep(DummyContainer testCi, int stepNr) {
        super(testCi.getStepDelayTimeInMilliSeconds(), testCi.getAmountOfKBLogFiles());
        this.stepNr = stepNr;
    }

    /** As TestStep's, an interrupted wait rethrown unchecked (FailingCreateStep calls it without a throws clause). */
    @Override
    public StepExitCode execute(ExecutionContext ctx) {
        try {
            return super.execute(ctx);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getOrder() {
        return 50;
    }

    @Override
    public String getDescription() {
        return "Test step (# " + stepNr + "), waiting " + stepDelay + "ms and generating " + logAmountInKb + "KB of logs";
    }
}
