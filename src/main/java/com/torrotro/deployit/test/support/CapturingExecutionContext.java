package com.torrotro.deployit.test.support;

import com.torrotro.deployit.plugin.api.execution.ExecutionContext;

/** Wraps an execution context, passing everything on and keeping the logged output and errors for the test. */
public class CapturingExecutionContext<T extends ExecutionContext> implements ExecutionContext {
    protected final T originalContext;
    private final StringBuilder captured = new StringBuilder();

    public CapturingExecutionContext(T originalContext) {
        this.originalContext = originalContext;
    }

    /** The output and error lines logged so far, one per line. */
    public String getCapturedOutput() {
        return captured.toString();
    }

    @Override
    public void logOutput(String output) {
        captured.append(output).append('\n');
        originalContext.logOutput(output);
    }

    @Override
    public void logError(String error) {
        captured.append(error).append('\n');
        originalContext.logError(error);
    }

    @Override
    public void logError(String error, Throwable t) {
        captured.append(error).append('\n');
        originalContext.logError(error, t);
    }

    @Override
    public Object getAttribute(String name) {
        return originalContext.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        originalContext.setAttribute(name, value);
    }
}
