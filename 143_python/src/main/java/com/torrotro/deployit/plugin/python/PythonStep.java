/*
 * Base for steps that build one Python script out of runtime scripts, library scripts, converted
 * variables and the step's own script, upload it to the container's host, and report exit code 0
 * as success and any other code as failure. doExecute uses aggregateScript and then either passes
 * the uploaded file to a PythonDaemon, kept in the execution context per container id, or runs it
 * directly with output handlers. The daemon route leaves out the runtime scripts and the connect
 * and disconnect calls, because the daemon script carries them. getPreview builds the same script
 * against a preview connection and caches it.
 */
package com.torrotro.deployit.plugin.python;

import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Preview;
import com.torrotro.deployit.plugin.api.flow.PreviewStep;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.overthere.DefaultExecutionOutputHandler;
import com.torrotro.deployit.plugin.remoting.preview.PreviewOverthereConnection;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.util.OverthereUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

abstract class PythonStep implements PreviewStep {

    /**
     * Resource directory of the base runtime scripts; they are appended before the container's own
     * scripts.
     */
    private static final String BASE_RUNTIME_PATH = "python/runtime";

    private final PythonManagingContainer container;
    private final String scriptPath;
    private final Map<String, Object> pythonVars;
    private final String description;
    /**
     * Passed to PythonVarsConverter; a change made after the first getPreview does not reach the
     * cached preview.
     */
    private boolean uploadArtifactData = true;
    /**
     * Built on the first getPreview call and returned unchanged afterwards.
     */
    private Preview preview;

    /**
     * Every argument must be non-null; Preconditions throws NullPointerException with the given
     * message otherwise.
     */
    public PythonStep(final PythonManagingContainer container,
                      final String scriptPath,
                      final Map<String, Object> pythonVars,
                      final String description) {
        this.container = Preconditions.checkNotNull(container, "container is null");
        this.scriptPath = Preconditions.checkNotNull(scriptPath, "scriptPath is null");
        this.pythonVars = Preconditions.checkNotNull(pythonVars, "pythonVars is null");
        this.description = Preconditions.checkNotNull(description, "description is null");
    }

    protected StepExitCode doExecute(ExecutionContext ctx)
            throws Exception {

        // Tags every log line in this execution with the script path; the finally block removes
        // the key, so it does not leak to the thread's later work.
        MDC.put("scriptPath", scriptPath);
        try {
            // Closed after the run; a daemon opens its own connection in start, so closing this
            // one does not affect it.
            OverthereConnection conn = container.getHost().getConnection();
            try {
                final String generatedScript = aggregateScript(conn);
                // The dump is named by the last path segment only.
                dumpPythonScript(OverthereUtils.getName(scriptPath), generatedScript);
                OverthereFile uploadedScriptFile = ScriptUtils.uploadScript(conn, scriptPath, generatedScript);
                int res = executePythonScript(ctx, conn, uploadedScriptFile);
                logger.debug("Exit code: {}", res);
                // Only 0 succeeds; on the daemon route a run that printed no exit-code line also
                // counts as 0.
                if (res == 0) {
                    return StepExitCode.SUCCESS;
                }
                return StepExitCode.FAIL;
            } finally {
                Closeables.closeQuietly(conn);
            }
        } finally {
            MDC.remove("scriptPath");
        }
    }

    @Override
    public Preview getPreview() {
        if (preview == null) {
            // The preview connection's canStartProcess result decides which script layout the
            // preview shows.
            final OverthereConnection poc = PreviewOverthereConnection.getPreviewConnection();
            try {
                final String contents = aggregateScript(poc);
                preview = Preview.withSourcePathAndContents(scriptPath, contents);
            } finally {
                poc.close();
            }
        }
        return preview;
    }


    /**
     * Emits deployed library scripts, a "# PythonVars" header, the variables and the step script.
     * Unless a daemon will run it, the runtime scripts go first and connect and disconnect calls
     * wrap the step script. The condition is the same one executePythonScript uses, so the layout
     * matches the chosen route.
     */
    protected String aggregateScript(final OverthereConnection connection) {
        // Convert Java vars to Python
        String pythonVarsPython = PythonVarsConverter.javaToPython(connection, pythonVars, uploadArtifactData);

        // Concatenate base python runtime, user runtime, deployment script
        final StringBuilder b = new StringBuilder();
        if (!container.runWithDaemon() || !connection.canStartProcess()) {
            PythonStep.appendRuntimeScripts(container, b);
        }
        appendDeployedRuntimeScripts(b);
        b.append("# PythonVars\n");
        b.append(pythonVarsPython);
        if (!container.runWithDaemon() || !connection.canStartProcess()) {
            b.append("#\n");
            b.append("connectFromStandAloneScript()\n");
        }
        b.append(ScriptUtils.loadScript(scriptPath));
        if (!container.runWithDaemon() || !connection.canStartProcess()) {
            b.append("#\n");
            b.append("disconnectFromStandAloneScript()\n");
        }

        return b.toString();
    }

    /**
     * Order is base runtime, container runtime, container library scripts; the daemon's generated
     * script shares this order.
     */
    static void appendRuntimeScripts(PythonManagingContainer c, StringBuilder b) {
        appendBaseRuntimeScripts(b);
        appendContainerRuntimeScripts(c, b);
        appendContainerLibraryScripts(c, b);
    }

    private static void appendBaseRuntimeScripts(StringBuilder b) {
        ScriptUtils.appendScriptDir(BASE_RUNTIME_PATH, b);
    }

    private static void appendContainerRuntimeScripts(PythonManagingContainer c, StringBuilder b) {
        ScriptUtils.appendScriptDir(c.getRuntimePath(), b);
    }

    @SuppressWarnings("unchecked")
    private static void appendContainerLibraryScripts(PythonManagingContainer c, StringBuilder b) {
        // libraryScripts is optional; without it nothing is appended.
        if (c.hasProperty("libraryScripts")) {
            List<String> scripts = (List<String>) c.getProperty("libraryScripts");
            ScriptUtils.appendScripts(scripts, b);
        }
    }

    private void appendDeployedRuntimeScripts(StringBuilder b) {
        // The "deployed" entry is preferred and "prototype" is the fallback; with neither, nothing
        // is appended, and a value of another type throws ClassCastException.
        PythonManagedDeployed<?, ?> deployed = (PythonManagedDeployed<?, ?>) pythonVars.get("deployed");
        deployed = deployed == null ? (PythonManagedDeployed<?, ?>) pythonVars.get("prototype") : deployed;
        if (deployed != null) {
            for (String script : deployed.getLibraryScripts()) {
                b.append(ScriptUtils.loadScript(script));
            }
        }

    }

    private int executePythonScript(final ExecutionContext ctx, OverthereConnection conn, OverthereFile script) {
        if (container.runWithDaemon() && conn.canStartProcess()) {
            return getDaemon(ctx).executePythonScript(ctx, script);
        } else {
            return executePythonScriptDirectly(ctx, conn, script);
        }
    }

    protected int executePythonScriptDirectly(final ExecutionContext ctx, OverthereConnection conn, OverthereFile script) {
        logger.info("Executing Python script {} on {} (without daemon)", script, conn);
        DefaultExecutionOutputHandler stdoutHandler = DefaultExecutionOutputHandler.handleStdout(ctx);
        DefaultExecutionOutputHandler stderrHandler = DefaultExecutionOutputHandler.handleStderr(ctx);
        try {
            // Returns the command's exit code; the handlers are closed even if execute throws.
            return conn.execute(stdoutHandler, stderrHandler, container.getScriptCommandLine(script));
        } finally {
            Closeables.closeQuietly(stdoutHandler);
            Closeables.closeQuietly(stderrHandler);
        }
    }

    /**
     * One daemon per container id within the context; a new one is started when none is stored or
     * the stored one has been quit.
     */
    private PythonDaemon getDaemon(ExecutionContext context) {
        String key = "DAEMON_" + container.getId();
        PythonDaemon daemon = (PythonDaemon) context.getAttribute(key);
        if (daemon == null || !daemon.isAlive()) {
            daemon = new PythonDaemon(container);
            daemon.start(context);

            // Stored only after start returns, so a failed start leaves no entry behind.
            context.setAttribute(key, daemon);
        }
        return daemon;
    }

    String getScriptPath() {
        return scriptPath;
    }

    Map<String, Object> getPythonVars() {
        return pythonVars;
    }

    public void setUploadArtifactData(boolean uploadArtifactData) {
        this.uploadArtifactData = uploadArtifactData;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return scriptPath;
    }

    /**
     * Static, so the daemon's generated script is dumped through the same logger as step scripts.
     */
    public static void dumpPythonScript(String scriptName, String scriptContents) {
        ScriptUtils.dumpScript(scriptName, scriptContents, scriptsLogger);
    }

    private static final Logger logger = LoggerFactory.getLogger(PythonStep.class);
    /**
     * A separate logger name lets the script dumps be enabled or silenced on their own.
     */
    private static final Logger scriptsLogger = LoggerFactory.getLogger("com.torrotro.deployit.plugin.python.scripts");
}
