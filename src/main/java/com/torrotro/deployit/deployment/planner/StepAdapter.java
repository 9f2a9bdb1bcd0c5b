package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.execution.Step.Result;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

/**
 * Runs a step of the older deployment-step API as a flow step: its context logs and keeps attributes through
 * the flow context, and Success/Warn/Fail become SUCCESS/SUCCESS/FAIL.
 */
public class StepAdapter implements Step {
    private final DeploymentStep wrapped;

    private StepAdapter(DeploymentStep wrapped) {
        this.wrapped = wrapped;
    }

    public static Step wrapIfNeeded(DeploymentStep step) {
        return step instanceof Step ? (Step) step : new StepAdapter(step);
    }

    @Override
    public int getOrder() {
        return wrapped.getOrder();
    }

    @Override
    public String getDescription() {
        return wrapped.getDescription();
    }

    @Override
    public StepExitCode execute(final ExecutionContext ctx) throws Exception {
        Result result = wrapped.execute(new DeploymentExecutionContext() {
            public void logOutput(String output) { ctx.logOutput(output); }
            public void logError(String error) { ctx.logError(error); }
            public void logError(String error, Throwable t) { ctx.logError(error, t); }
            public Object getAttribute(String name) { return ctx.getAttribute(name); }
            public void setAttribute(String name, Object value) { ctx.setAttribute(name, value); }
        });
        return result == Result.Fail ? StepExitCode.FAIL : StepExitCode.SUCCESS;
    }
}
