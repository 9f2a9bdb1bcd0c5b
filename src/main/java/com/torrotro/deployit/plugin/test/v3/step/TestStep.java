/*
 * Base of the test steps: execute sleeps for stepDelay milliseconds, then writes logAmountInKb
 * lines to the output log and always reports success. Subclasses supply the order and description
 * and pass both numbers to the constructor.
 */
package com.torrotro.deployit.plugin.test.v3.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.util.Arrays;

/** A test step that waits stepDelay milliseconds and writes logAmountInKb kilobytes of log. */
public abstract class TestStep implements Step {
    protected final int stepDelay;
    protected final int logAmountInKb;

    protected TestStep(int stepDelay, int logAmountInKb) {
        this.stepDelay = stepDelay;
        this.logAmountInKb = logAmountInKb;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // Thread.sleep throws IllegalArgumentException for a negative delay and
        // InterruptedException when interrupted, hence throws Exception.
        Thread.sleep(stepDelay);
        // 1023 'x' characters plus the newline make 1024 characters per line, so logAmountInKb = 3
        // writes three such lines.
        char[] line = new char[1023];
        Arrays.fill(line, 'x');
        // Zero or a negative amount writes nothing.
        for (int i = 0; i < logAmountInKb; i++) {
            ctx.logOutput(new String(line) + "\n");
        }
        return StepExitCode.SUCCESS;
    }
}
