package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.overthere.OverthereProcessOutputHandler;

/**
 * Logs process output to a (3.x style) step context a line at a time; output without a line end is
 * logged when close() is called, so nothing printed by the process is lost.
 */
public class AutoFlushingExecutionContextOverthereProcessOutputHandler implements OverthereProcessOutputHandler {
    private final ExecutionContext ctx;
    private final StringBuilder partial = new StringBuilder();

    public AutoFlushingExecutionContextOverthereProcessOutputHandler(ExecutionContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void handleOutput(char c) {
        if (c == '\n' || c == '\r') partial.setLength(0); else partial.append(c);
    }

    @Override
    public void handleOutputLine(String line) {
        partial.setLength(0);
        ctx.logOutput(line);
    }

    @Override
    public void handleErrorLine(String line) {
        ctx.logError(line);
    }

    public void close() {
        if (partial.length() > 0) {
            ctx.logOutput(partial.toString());
            partial.setLength(0);
        }
    }
}
