/*
 * A plan step that logs a message, sleeps its thread for a fixed number of seconds and then
 * reports success. Its description names the target and the action waited for.
 */
package com.torrotro.deployit.plugin.generic.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

/** Waits a number of seconds, for example for a container to come up after its start script. */
@SuppressWarnings("serial")
public class WaitStep implements Step {
    private final int order;
    private final int seconds;
    private final String target;
    private final String action;

    public WaitStep(int order, int seconds, String target, String action) {
        this.order = order;
        this.seconds = seconds;
        this.target = target;
        this.action = action;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getDescription() {
        // For example, 30 seconds, target tomcat and action start give "Wait 30 seconds for tomcat
        // to start".
        return "Wait " + seconds + " seconds for " + target + " to " + action;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        ctx.logOutput("Waiting " + seconds + " seconds for " + target + " to " + action);
        // Multiplying by 1000L does the math in long, so a large count of seconds does not
        // overflow int; 90 seconds sleeps 90000 ms. A negative count makes sleep throw
        // IllegalArgumentException.
        Thread.sleep(seconds * 1000L);
        return StepExitCode.SUCCESS;
    }
}
