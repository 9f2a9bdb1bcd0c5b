/*
 * Forwards a command's output lines to the step log, as output or as errors depending on the
 * factory method used. Single characters collect in a buffer that each line end and each full line
 * clears. As a result, close() logs only text left after the last line end.
 */
package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.overthere.OverthereExecutionOutputHandler;

/** Sends each line of a command's stdout (or stderr) to the step log; close() flushes a last unterminated line. */
public class DefaultExecutionOutputHandler implements OverthereExecutionOutputHandler, AutoCloseable {
    private final ExecutionContext ctx;
    /**
     * True for the stderr handler, whose lines go to logError.
     */
    private final boolean error;
    private final StringBuilder partial = new StringBuilder();

    private DefaultExecutionOutputHandler(ExecutionContext ctx, boolean error) {
        this.ctx = ctx;
        this.error = error;
    }

    public static DefaultExecutionOutputHandler handleStdout(ExecutionContext ctx) {
        return new DefaultExecutionOutputHandler(ctx, false);
    }

    public static DefaultExecutionOutputHandler handleStderr(ExecutionContext ctx) {
        return new DefaultExecutionOutputHandler(ctx, true);
    }

    @Override
    public void handleLine(String line) {
        // A full line replaces the characters buffered for it, so close() does not log it a second
        // time.
        partial.setLength(0);
        if (error) ctx.logError(line); else ctx.logOutput(line);
    }

    @Override
    public void handleChar(char c) {
        // Characters "a", "b", "\n", "c" leave "c" in the buffer, and close then logs "c".
        if (c == '\n' || c == '\r') partial.setLength(0); else partial.append(c);
    }

    @Override
    public void close() {
        // The leftover text goes through handleLine, so it reaches the same log stream as the
        // other lines.
        if (partial.length() > 0) handleLine(partial.toString());
    }
}
