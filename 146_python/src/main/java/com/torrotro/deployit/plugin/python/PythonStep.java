/*
 * Runs a Python script on a container's host as a deployment step. doExecute opens a connection,
 * builds one script from an optional standalone runtime preamble, the deployed's library scripts,
 * the converted pythonVars and the step's own script, then uploads and runs it. Runs go through a
 * daemon kept in the execution context when the container asks for one and the connection can
 * start processes; otherwise the script runs directly, wrapped in connect and disconnect calls.
 * Exit code 0 maps to SUCCESS and any other code to FAIL.
 */
package com.torrotro.deployit.plugin.python;

import com.google.common.io.Closeables;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.overthere.DefaultProcessOutputHandler;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.util.OverthereUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils.loadScript;
import static com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils.uploadScript;

abstract class PythonStep implements Step {
	static final String STANDARD_RUNTIME_PATH = "python/runtime";

	private final PythonManagingContainer container;
	private final String scriptPath;
	private final Map<String, Object> pythonVars;

	private final String description;

	/**
	 * Passed to PythonVarsConverter when the vars are turned into Python; must be set before
	 * doExecute to take effect.
	 */
	private boolean uploadArtifactData = true;

	public PythonStep(PythonManagingContainer container, String scriptPath, Map<String, Object> pythonVars,
			String description) {
		this.container = checkNotNull(container, "container is null");
		this.scriptPath = checkNotNull(scriptPath, "scriptPath is null");
		this.pythonVars = checkNotNull(pythonVars, "pythonVars is null");
		this.description = checkNotNull(description, "description is null");
	}

	protected StepExitCode doExecute(ExecutionContext ctx) throws Exception {
		// Tags every log line of this run with the script path; the outer finally removes it so
		// the thread does not carry it into later work.
		MDC.put("scriptPath", scriptPath);
		try {
			OverthereConnection conn = container.getHost().getConnection();
			try {
				String finalScript = aggregateScript(conn);
				dumpPythonScript(OverthereUtils.getName(scriptPath), finalScript);
				OverthereFile uploadedScriptFile = uploadScript(conn, scriptPath, finalScript);
				int res = executePythonScript(ctx, conn, uploadedScriptFile);
				logger.debug("Exit code: {}", res);
				if (res == 0) {
					return StepExitCode.SUCCESS;
				} else {
					return StepExitCode.FAIL;
				}
			} finally {
				// The connection is closed even when building, uploading or running the script
				// throws.
				Closeables.closeQuietly(conn);
			}
		} finally {
			MDC.remove("scriptPath");
		}
	}

	protected String aggregateScript(OverthereConnection connection) {
		String pythonVarsPython = PythonVarsConverter.javaToPython(connection, pythonVars, uploadArtifactData);
		
		StringBuilder b = new StringBuilder();

		// This standalone test appears three times here and is the exact negation of the daemon
		// test in executePythonScript, so only directly run scripts get the runtime preamble and
		// the connect and disconnect calls.
		if (!container.runWithDaemon() || !connection.canStartProcess()) { 
			b = PythonDaemon.generateStandardRuntimeScript(container);
		}

		PythonManagedDeployed<?, ?> deployed = (PythonManagedDeployed<?, ?>) pythonVars.get("deployed");
		// Falls back to "prototype" when "deployed" is absent; with neither, no library scripts
		// are added. A value of another type makes the cast throw.
		deployed = (deployed == null ? ((PythonManagedDeployed<?, ?>) pythonVars.get("prototype")) : deployed);

		if (deployed != null) {
			for (String script : deployed.getLibraryScripts()) {
				b.append(loadScript(script));
			}
		}

		b.append("# PythonVars\n");
		b.append(pythonVarsPython);

		if (!container.runWithDaemon() || !connection.canStartProcess()) {
			// Placed after the library scripts and vars, so the step's own script runs between
			// connect and disconnect.
			b.append("#\n" + "connectFromStandAloneScript()\n");
		}
		
		b.append(loadScript(scriptPath));

		if (!container.runWithDaemon() || !connection.canStartProcess()) {
			b.append("#\n" + "disconnectFromStandAloneScript()\n");
		}

		return b.toString();
	}

	private int executePythonScript(ExecutionContext ctx, OverthereConnection conn, OverthereFile script) {
		if (container.runWithDaemon() && conn.canStartProcess()) { 
			return getDaemon(ctx).executePythonScript(ctx, script);
		} else {
			return executePythonScriptDirectly(ctx, conn, script);
		}
	}

	protected int executePythonScriptDirectly(ExecutionContext ctx, OverthereConnection conn, OverthereFile script) {
		logger.info("Executing Python script {} on {} (without daemon)", script, conn);
		DefaultProcessOutputHandler handler = new DefaultProcessOutputHandler(ctx);
		try {
			return conn.execute(handler, container.getScriptCommandLine(script));
		} finally {
			// Closed whether execute returns or throws.
			handler.close();
		}
	}

	private PythonDaemon getDaemon(ExecutionContext context) {
		// Keyed by container id, so steps for the same container share one daemon per execution
		// context; a missing or dead daemon is replaced and stored again.
		String key = "DAEMON_" + container.getId();
		PythonDaemon daemon = (PythonDaemon) context.getAttribute(key);
		if (daemon == null || !daemon.isAlive()) {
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

	public void setUploadArtifactData(boolean uploadArtifactData) {
	    this.uploadArtifactData = uploadArtifactData;
    }
	
	public String getDescription() {
		return description;
	}
	
	@Override
	public String toString() {
		return scriptPath;
	}
	
	public static void dumpPythonScript(String scriptName, String scriptContents) {
	    // Logged under a separate scripts category so script dumps can be enabled apart from step
	    // logging.
	    ScriptUtils.dumpScript(scriptName, scriptContents, scriptsLogger);
    }

	private static final Logger logger = LoggerFactory.getLogger(PythonStep.class);
	private static final Logger scriptsLogger = LoggerFactory.getLogger("com.torrotro.deployit.plugin.python.scripts");
}
