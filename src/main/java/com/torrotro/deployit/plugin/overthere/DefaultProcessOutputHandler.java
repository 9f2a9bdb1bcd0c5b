package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.overthere.OverthereProcessOutputHandler;

/** Logs the output lines of a process to the step log, its error lines as errors. */
public class DefaultProcessOutputHandler implements OverthereProcessOutputHandler {
    private final ExecutionContext ctx;

    public DefaultProcessOutputHandler(ExecutionContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void handleOutput(char c) {
    }

    @Override
    public void handleOutputLine(String line) {
        ctx.logOutput(line);
    }

    @Override
    public void handleErrorLine(String line) {
        ctx.logError(line);
    }
}
