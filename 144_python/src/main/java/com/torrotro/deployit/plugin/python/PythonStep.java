/*
 * Base step that builds a Python script from variables and a script resource, uploads it to a
 * container's host and runs it, mapping exit code 0 to success and anything else to failure.
 * doExecute opens a connection, aggregateScript builds the text, and executePythonScript chooses
 * between a per-context daemon and a direct process. That choice rests on runWithDaemon and
 * canStartProcess, tested identically in both methods, so the runtime libraries and
 * connect/disconnect calls are added only when the script runs on its own. Daemons are cached in
 * the execution context per container id.
 */
package com.torrotro.deployit.plugin.python;

import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;
import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.overthere.AutoFlushingExecutionContextOverthereProcessOutputHandler;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.util.OverthereUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

abstract class PythonStep<C extends ExecutionContext> implements Step<C> {
    private static final Logger logger = LoggerFactory.getLogger(PythonStep.class);
    private final static Logger scriptsLogger = LoggerFactory.getLogger("com.torrotro.deployit.plugin.python.scripts");
    static final String STANDARD_RUNTIME_PATH = "python/runtime";

    private final PythonManagingContainer container;
    private final String scriptPath;
    private final Map<String, Object> pythonVars;
    private final String description;
    /**
     * Passed to PythonVarsConverter.javaToPython when the variables are rendered; defaults to
     * true.
     */
    private boolean uploadArtifactData = true;

    public PythonStep(PythonManagingContainer container, String scriptPath, Map<String, Object> pythonVars, String description) {
        this.container = Preconditions.checkNotNull(container, "container is null");
        this.scriptPath = Preconditions.checkNotNull(scriptPath, "scriptPath is null");
        this.pythonVars = Preconditions.checkNotNull(pythonVars, "pythonVars is null");
        this.description = Preconditions.checkNotNull(description, "description is null");
    }

    protected Result doExecute(ExecutionContext executionContext) throws Exception {
        // Tags every log line emitted during this step with the script path, removed in the outer
        // finally.
        MDC.put("scriptPath", scriptPath);
        try {
            // Each step uses its own connection for upload and direct execution and closes it in
            // the inner finally, even when a daemon runs the script.
            OverthereConnection connection = container.getHost().getConnection();
            try {
                String scriptContent = aggregateScript(connection);
                dumpPythonScript(OverthereUtils.getName(scriptPath), scriptContent);
                int result = executePythonScript(executionContext, connection, ScriptUtils.uploadScript(connection, scriptPath, scriptContent));
                logger.debug("Exit code: {}", result);
                if (result == 0) {
                    return Result.Success;
                } else {
                    return Result.Fail;
                }
            } finally {
                Closeables.closeQuietly(connection);
            }
        } finally {
            MDC.remove("scriptPath");
        }
    }

    protected String aggregateScript(OverthereConnection connection) {
        // Variables are rendered before the mode check, so they are always part of the script.
        String pythonVarsScript = PythonVarsConverter.javaToPython(connection, pythonVars, uploadArtifactData);
        StringBuilder sb = new StringBuilder();
        // Standalone mode needs the runtime libraries inline; in daemon mode they are already
        // loaded by the daemon's own script.
        if (!container.runWithDaemon() || !connection.canStartProcess()) {
            sb.append(ScriptUtils.loadScriptDir(STANDARD_RUNTIME_PATH));
            sb.append(ScriptUtils.loadScriptDir(container.getRuntimePath()));
        }
        sb.append("# PythonVars\n");
        sb.append(pythonVarsScript);
        if (!container.runWithDaemon() || !connection.canStartProcess()) {
            sb.append("#\n");
            sb.append("connectFromStandAloneScript()\n");
        }
        sb.append(ScriptUtils.loadScript(scriptPath));
        if (!container.runWithDaemon() || !connection.canStartProcess()) {
            sb.append("#\n");
            sb.append("disconnectFromStandAloneScript()\n");
        }
        return sb.toString();
    }

    private int executePythonScript(ExecutionContext executionContext, OverthereConnection connection, OverthereFile scriptFile) {
        // Same condition as in aggregateScript, so a script built without runtime libraries is
        // only ever sent to the daemon.
        if (container.runWithDaemon() && connection.canStartProcess()) {
            return getDaemon(executionContext).executePythonScript(executionContext, scriptFile);
        } else {
            return executePythonScriptDirectly(executionContext, connection, scriptFile);
        }
    }

    protected int executePythonScriptDirectly(ExecutionContext executionContext, OverthereConnection connection, OverthereFile scriptFile) {
        logger.info("Executing Python script {} on {} (without daemon)", scriptFile, connection);
        AutoFlushingExecutionContextOverthereProcessOutputHandler handler =
                new AutoFlushingExecutionContextOverthereProcessOutputHandler(executionContext);
        try {
            // The handler is closed in finally even when execute throws, so buffered output is
            // handed to the context.
            return connection.execute(handler, container.getScriptCommandLine(scriptFile));
        } finally {
            handler.close();
        }
    }

    private PythonDaemon getDaemon(ExecutionContext executionContext) {
        // One daemon per container id per execution context; for a container id "web1" the key is
        // "DAEMON_web1".
        String daemonKey = "DAEMON_" + container.getId();
        PythonDaemon daemon = (PythonDaemon) executionContext.getAttribute(daemonKey);
        if (daemon == null) {
            daemon = new PythonDaemon(container);
            // Started before it is stored, so a failed start leaves no entry and the next step
            // tries again.
            daemon.start(executionContext);
            executionContext.setAttribute(daemonKey, daemon);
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

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return PythonStep.class.getName() + "{" +
                "scriptName='" + scriptPath + '\'' +
                '}';
    }

    /**
     * Shared by steps and the daemon; goes through the dedicated scripts logger so dumps can be
     * switched on separately from other logging.
     */
    public static void dumpPythonScript(String fileName, String contents) {
        ScriptUtils.dumpScript(fileName, contents, scriptsLogger);
    }
}
