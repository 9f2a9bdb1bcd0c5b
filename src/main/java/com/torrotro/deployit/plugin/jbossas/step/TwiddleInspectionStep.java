/*
 * Lets a twiddle step run as an inspection step. execute(InspectionExecutionContext) wraps the
 * inspection context in a step ExecutionContext and runs the inherited step execute with it. It
 * then maps that step's exit code to an inspection result. Logging calls and attribute reads and
 * writes go straight through to the inspection context, so attributes set by the step are kept
 * there.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.ITask;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.inspection.InspectionExecutionContext;
import com.torrotro.deployit.plugin.api.inspection.InspectionStep;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.util.Collections;
import java.util.Map;

/** A twiddle step that also runs as a (3.x style) inspection step, logging to the inspection's context. */
@SuppressWarnings("serial")
abstract class TwiddleInspectionStep extends TwiddleStep implements InspectionStep {

    TwiddleInspectionStep(HostContainer container, String scriptTemplatePath) {
        super(container, scriptTemplatePath);
    }

    @Override
    public int getOrder() {
        // Every twiddle inspection step has the same fixed order, 50.
        return 50;
    }

    @Override
    public Result execute(InspectionExecutionContext ctx) throws Exception {
        // Only logging and attributes are forwarded. getRepository and getInspectionContext throw
        // UnsupportedOperationException, so step code run this way must not call them. SUCCESS
        // maps to Result.Success, and any other exit code maps to Result.Fail.
        return execute(new ExecutionContext() {
            public void logOutput(String output) { ctx.logOutput(output); }
            public void logError(String error) { ctx.logError(error); }
            public void logError(String error, Throwable t) { ctx.logError(error, t); }
            public Object getAttribute(String name) { return ctx.getAttribute(name); }
            public void setAttribute(String name, Object value) { ctx.setAttribute(name, value); }
            public Repository getRepository() { throw new UnsupportedOperationException(); }
            public InspectionContext getInspectionContext() { throw new UnsupportedOperationException(); }
            // A fresh task is returned on each call, with a null id, a null user name and empty
            // metadata.
            public ITask getTask() {
                return new ITask() {
                    public String getId() { return null; }
                    public String getUsername() { return null; }
                    public Map<String, String> getMetadata() { return Collections.emptyMap(); }
                };
            }
        }) == StepExitCode.SUCCESS ? Result.Success : Result.Fail;
    }
}
