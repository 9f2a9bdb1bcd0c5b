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

/**
 * Abstract Step that executes a Python Step on a target host. This step will:
 * <ol>
 * <li>Connect to the host using remoting
 * <li>Upload a python script
 * <li>Execute the python script on the target host using remoting, either directly or through the Python daemon
 * </ol>
 * The Pythonscript that is executed will have two parts:
 * <ol>
 * <li>The <em>pythonVars</em> declarations, which will be created by {@link PythonVarsConverter}
 * <li>The script itself.
 * </ol>
 */
abstract class PythonStep<C extends ExecutionContext> implements Step<C> {

	static final String STANDARD_RUNTIME_PATH = "python/runtime";

	private final PythonManagingContainer container;

	private final String scriptPath;

	private final Map<String, Object> pythonVars;

	private final String description;

	/**
	 * When true, artifact data is included while converting pythonVars.
	 */
	private boolean uploadArtifactData = true;

	/**
	 * Creates a new Python step.
	 * 
	 * @param container the python managing container;
	 * @param scriptPath the path of the script to execute in the Deployit classpath;
	 * @param pythonVars variables that will be serialized in {@code pythonVars};
	 * @param description a description of the step.
	 */
	public PythonStep(PythonManagingContainer container, String scriptPath, Map<String, Object> pythonVars, String description) {
		this.container = Preconditions.checkNotNull(container, "container is null");
		this.scriptPath = Preconditions.checkNotNull(scriptPath, "scriptPath is null");
		this.pythonVars = Preconditions.checkNotNull(pythonVars, "pythonVars is null");
		this.description = Preconditions.checkNotNull(description, "description is null");
	}

	protected Step.Result doExecute(final ExecutionContext ctx) throws Exception {
		// Tags every log line written during this step with the script path. It is removed in
		// finally so later work on this thread is not tagged.
		MDC.put("scriptPath", scriptPath);
		try {
			// Opened per step and closed in finally. The daemon opens and keeps its own
			// connection.
			final OverthereConnection conn = container.getHost().getConnection();
			try {
				String finalScript = aggregateScript(conn);
				dumpPythonScript(OverthereUtils.getName(scriptPath), finalScript);

				OverthereFile uploadedScriptFile = ScriptUtils.uploadScript(conn, scriptPath, finalScript);

				// execute the python script
				int res = executePythonScript(ctx, conn, uploadedScriptFile);

				logger.debug("Exit code: {}", res);

				// Only exit code 0 counts as success.
				if (res == 0)
					return Result.Success;
				else
					return Result.Fail;
			} finally {
				Closeables.closeQuietly(conn);
			}
		} finally {
			MDC.remove("scriptPath");
		}
	}

	/**
	 * Aggregates all Python scripts that need to be sent to the server.
	 */
	protected String aggregateScript(OverthereConnection connection) {
		String pythonVarsPython = PythonVarsConverter.javaToPython(connection, pythonVars, uploadArtifactData);
		StringBuilder b = new StringBuilder();
		if (!container.runWithDaemon() || !connection.canStartProcess()) {
			b.append(ScriptUtils.loadScriptDir(STANDARD_RUNTIME_PATH));
			b.append(ScriptUtils.loadScriptDir(container.getRuntimePath()));
		}
		b.append("# PythonVars\n");
		b.append(pythonVarsPython);
		if (!container.runWithDaemon() || !connection.canStartProcess()) {
			b.append("#\nconnectFromStandAloneScript()\n");
		}
		b.append(ScriptUtils.loadScript(scriptPath));
		if (!container.runWithDaemon() || !connection.canStartProcess()) {
			b.append("#\ndisconnectFromStandAloneScript()\n");
		}
		return b.toString();
	}

	/**
	 * Dispatcher that ensures either a full Python process is started or the Python daemon is used to execute the Python script.
	 */
	private int executePythonScript(ExecutionContext ctx, OverthereConnection conn, OverthereFile script) {
		// The daemon needs both the container setting and a connection that can start processes.
		// Otherwise the script runs as a standalone process.
		if (container.runWithDaemon() && conn.canStartProcess()) {
			return getDaemon(ctx).executePythonScript(ctx, script);
		} else {
			return executePythonScriptDirectly(ctx, conn, script);
		}
	}

	/**
	 * Create a Python process, using the Python command line specified on the Python managing container.
	 */
	protected int executePythonScriptDirectly(ExecutionContext ctx, OverthereConnection conn, OverthereFile script) {
		logger.info("Executing Python script {} on {} (without daemon)", script, conn);
		final AutoFlushingExecutionContextOverthereProcessOutputHandler handler = new AutoFlushingExecutionContextOverthereProcessOutputHandler(ctx);
		try {
			return conn.execute(handler, container.getScriptCommandLine(script));
		} finally {
			// Closed even when execute throws, so the handler is always released.
			handler.close();
		}
	}

	/**
	 * Returns (and possibly starts) the Python Daemon associated with {@link #container}.
	 */
	private PythonDaemon getDaemon(ExecutionContext context) {
		// Cached per container id in the context, so steps sharing a context and container reuse
		// one daemon. It is stored only after start succeeds, so a failed start is tried again by
		// the next step.
		String key = "DAEMON_" + container.getId();
		PythonDaemon daemon = (PythonDaemon) context.getAttribute(key);
		if (daemon == null) {
			daemon = new PythonDaemon(container);
			daemon.start(context);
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

	/**
	 * Set whether or not to upload artifact data to the target host
	 */
	public void setUploadArtifactData(boolean uploadArtifactData) {
		this.uploadArtifactData = uploadArtifactData;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(PythonStep.class.getName());
		sb.append("{");
		sb.append("scriptName='").append(scriptPath).append('\'');
		sb.append("}");
		return sb.toString();
	}

	public static void dumpPythonScript(String scriptName, String scriptContents) {
		ScriptUtils.dumpScript(scriptName, scriptContents, scriptsLogger);
	}

	private static final Logger logger = LoggerFactory.getLogger(PythonStep.class);

	private static final Logger scriptsLogger = LoggerFactory.getLogger("com.torrotro.deployit.plugin.python.scripts");

}
