/*
 * A test step at order 50. Its description reports the log amount in Kb and the delay in ms passed
 * to the shared test step base.
 */
package com.torrotro.deployit.plugin.test.v3.step;

public class DummyLoggingStep extends TestStep {

    public DummyLoggingStep(int stepDelay, int logAmountInKb) {
        super(stepDelay, logAmountInKb);
    }

    public int getOrder() {
        return 50;
    }

    public String getDescription() {
        return "Do some logging (" + logAmountInKb + " Kb in " + stepDelay + " ms)";
    }
    
}
