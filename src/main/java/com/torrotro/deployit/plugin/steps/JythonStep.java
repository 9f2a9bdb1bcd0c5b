/*
 * Runs a Jython script, named by its class path, inside the server as a rule step whose order and
 * description CalculatedStep defaults. Each execute builds a fresh interpreter and routes its
 * standard output and error through two LineWriter instances to the step's output and error logs,
 * one call per line. It then binds the jythonContext entries and the execution context and runs
 * the loaded script text. getPreview shows the same path and contents before the run.
 */
package com.torrotro.deployit.plugin.steps;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Preview;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.rules.StepMetadata;
import com.torrotro.deployit.plugin.api.rules.StepParameter;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;

import org.python.core.PyException;
import org.python.util.PythonInterpreter;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs a Jython script from the class path in the server, with the step context as "context" and
 * the entries of jythonContext as variables; what the script prints goes to the step log, and an
 * uncaught error fails the step.
 */
@SuppressWarnings("serial")
@StepMetadata(name = "jython")
public class JythonStep extends CalculatedStep {

    @StepParameter(description = "Class path of the Jython script to run")
    private String script;

    /**
     * Each entry becomes a script variable under its key; an entry named context is overwritten by
     * the step's execution context.
     */
    @StepParameter(required = false, description = "Variables the script sees, by name")
    private Map<String, Object> jythonContext = new HashMap<>();

    protected Map<String, Object> jythonContext() {
        return jythonContext;
    }

    public Preview getPreview() {
        // Loads the script again here, so the preview shows the same text that execute runs.
        return Preview.withSourcePathAndContents(script, ScriptUtils.loadScript(script));
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) throws Exception {
        // Try-with-resources closes err, then out, then the interpreter, so a last line without a
        // trailing newline still reaches the log.
        try (PythonInterpreter interpreter = new PythonInterpreter();
             LineWriter out = new LineWriter(ctx::logOutput); LineWriter err = new LineWriter(ctx::logError)) {
            interpreter.setOut(out);
            interpreter.setErr(err);
            jythonContext.forEach(interpreter::set);
            // Set after the jythonContext entries so the execution context always wins the name
            // context.
            interpreter.set("context", ctx);
            try {
                interpreter.exec(ScriptUtils.loadScript(script));
                return StepExitCode.SUCCESS;
            } catch (PyException e) {
                ctx.logError("Script " + script + " failed: " + e);
                return StepExitCode.FAIL;
            }
        }
    }

    /** Hands each whole line written to it to a log. */
    public static class LineWriter extends Writer {
        private final Consumer<String> log;
        /**
         * Holds the current unfinished line between write calls.
         */
        private final StringBuilder line = new StringBuilder();

        public LineWriter(Consumer<String> log) {
            this.log = log;
        }

        @Override
        public void write(char[] buf, int off, int len) {
            // Splits on '\n' and drops '\r', so "a\r\nb" logs "a" at once and keeps "b" until
            // another newline or close.
            for (int i = off; i < off + len; i++) {
                if (buf[i] == '\n') {
                    log.accept(line.toString());
                    line.setLength(0);
                } else if (buf[i] != '\r') {
                    line.append(buf[i]);
                }
            }
        }

        /**
         * Deliberately holds back a partial line; only a newline or close emits it.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
            // An empty remainder is skipped, so output ending in a newline logs no extra blank
            // line.
            if (line.length() > 0) {
                log.accept(line.toString());
                line.setLength(0);
            }
        }
    }
}
