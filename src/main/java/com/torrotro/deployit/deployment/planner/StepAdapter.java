/*
 * Lets steps of the older API run where flow steps are expected. wrapIfNeeded either returns the
 * step itself or wraps it, and execute gives the wrapped step a Context view over the flow
 * context.
 */
package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.execution.Step.Result;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.inspection.InspectionExecutionContext;

/**
 * Runs a step of the older step API (deployment or inspection steps) as a flow step: its context logs, keeps
 * attributes and records discovered and inspected items through the flow context, and Success/Warn/Fail
 * become SUCCESS/SUCCESS/FAIL. Steps without an order of their own get {@link #DEFAULT_ORDER}.
 */
public class StepAdapter implements Step {
    public static final int DEFAULT_ORDER = 50;

    private final com.torrotro.deployit.plugin.api.execution.Step<?> wrapped;

    private StepAdapter(com.torrotro.deployit.plugin.api.execution.Step<?> wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * A step that already implements the flow interface is returned unchanged rather than wrapped.
     */
    public static Step wrapIfNeeded(com.torrotro.deployit.plugin.api.execution.Step<?> step) {
        return step instanceof Step ? (Step) step : new StepAdapter(step);
    }

    @Override
    public int getOrder() {
        // Only a DeploymentStep carries an order of its own. Any other kind of step gets 50.
        return wrapped instanceof DeploymentStep ? ((DeploymentStep) wrapped).getOrder() : DEFAULT_ORDER;
    }

    @Override
    public String getDescription() {
        return wrapped.getDescription();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // A raw cast, because the context type of the wrapped step is unknown here. Context
        // implements both the deployment and the inspection context interfaces.
        Result result = ((com.torrotro.deployit.plugin.api.execution.Step) wrapped).execute(new Context(ctx));
        // Only Fail maps to FAIL. Success, Warn and a null result all give SUCCESS.
        return result == Result.Fail ? StepExitCode.FAIL : StepExitCode.SUCCESS;
    }

    /**
     * A new one is made for each execution and holds no state of its own. Each call goes to the
     * flow context; discovered and inspected items go to its inspection context.
     */
    private static class Context implements DeploymentExecutionContext, InspectionExecutionContext {
        private final ExecutionContext ctx;

        Context(ExecutionContext ctx) {
            this.ctx = ctx;
        }

        public void logOutput(String output) { ctx.logOutput(output); }
        public void logError(String error) { ctx.logError(error); }
        public void logError(String error, Throwable t) { ctx.logError(error, t); }
        public Object getAttribute(String name) { return ctx.getAttribute(name); }
        public void setAttribute(String name, Object value) { ctx.setAttribute(name, value); }
        public void discovered(com.torrotro.deployit.plugin.api.udm.ConfigurationItem item) { ctx.getInspectionContext().discovered(item); }
        public void inspected(com.torrotro.deployit.plugin.api.udm.ConfigurationItem item) { ctx.getInspectionContext().inspected(item); }
    }
}
