package com.torrotro.deployit.plugin.python;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Preview;
import com.torrotro.deployit.plugin.api.flow.PreviewStep;
import com.torrotro.deployit.plugin.api.flow.StageableStep;
import com.torrotro.deployit.plugin.api.flow.StagedFile;
import com.torrotro.deployit.plugin.api.flow.StagingContext;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.overthere.DefaultExecutionOutputHandler;
import com.torrotro.deployit.plugin.remoting.preview.PreviewOverthereConnection;
import com.torrotro.deployit.plugin.remoting.scripts.ScriptUtils;
import com.torrotro.deployit.plugin.steps.CalculatedStep;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.util.OverthereUtils;
import com.torrotro.xlplatform.satellite.Satellite;
import com.torrotro.xlplatform.satellite.SatelliteAware;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Runs a Python script with a certain set of variables.
 */
abstract class PythonStep extends CalculatedStep implements PreviewStep, StageableStep, SatelliteAware {

	/**
	 * Classpath-relative directory whose scripts are prepended to every standalone script, before
	 * the container's own runtime and library scripts.
	 */
	private final static String BASE_RUNTIME_PATH = "python/runtime";

	private PythonManagingContainer container;

	private String scriptPath;

	private Map<String, Object> scriptContext = new HashMap<String, Object>();

    private boolean uploadArtifactData = true;

	private Preview preview;

	/**
	 * @param container     the container where the Python Environment resides.
	 * @param scriptPath    the path of the Python script itself
	 * @param scriptContext the variable context to process and add to the helper script before executing it
	 * @param order         the relative order of the steps
	 * @param description   the step description
	 */
	public PythonStep(final PythonManagingContainer container, final String scriptPath, final Map<String, Object> scriptContext, final Integer order, final String description) {
		// Every argument is required; a null fails here instead of later during staging or
		// execution.
		super(Checks.checkNotNull(order, "order is null"), Checks.checkNotNull(description, "description is null"));
		this.container = Checks.checkNotNull(container, "container is null");
		this.scriptPath = Checks.checkNotNull(scriptPath, "scriptPath is null");
		this.scriptContext = Checks.checkNotNull(scriptContext, "scriptContext is null");
	}


	/**
	 * @param container     the container where the Python Environment resides.
	 * @param scriptPath    the path of the Python script itself
	 * @param scriptContext the variable context to process and add to the helper script before executing it
	 * @param description   the step description
	 */
	public PythonStep(final PythonManagingContainer container, final String scriptPath, final Map<String, Object> scriptContext, final String description) {
		// Steps built without an explicit order get the relative order 50.
		this(container, scriptPath, scriptContext, 50, description);
	}

	@Override
	public void requestStaging(StagingContext ctx) {
        // With uploads disabled, no artifact is staged and the script context is left as given.
        if (!uploadArtifactData) return;

		// Builds a new map rather than writing into the caller's map: the given entries are kept
		// and, for example, an artifact under "deployed" also gains "deployed_stagedFile".
		Map<String, Object> stagedFilesMap = new HashMap<String, Object>(getPythonVars());

		for (Map.Entry<String, Object> entry : scriptContext.entrySet()) {

			// If this entry is an artifact, tell the staging context that
			// it is needed by the container.
			if (entry.getValue() instanceof Artifact) {
				StagedFile stagedFile = ctx.stageArtifact((Artifact) entry.getValue(), container.getHost());
				stagedFilesMap.put(entry.getKey()+"_stagedFile", stagedFile);
			}
		}
		scriptContext = stagedFilesMap;
	}


	@Override
	protected StepExitCode doExecute(final ExecutionContext ctx) throws Exception {
		// Tags every log line from this step with the script path; the finally block removes the
		// tag even when execution throws.
		MDC.put("scriptPath", scriptPath);
		try {
			try (final OverthereConnection conn = container.getHost().getConnection()) {
				// The uploaded script carries real passwords; the traced copy below is rebuilt
				// with masking and without uploads, so it is only logged, never run.
				String generatedScript = aggregateScript(conn, ctx, false, uploadArtifactData);
				if (scriptsLogger.isTraceEnabled()) {
					String obfuscatedScript = aggregateScript(conn, ctx, true, false);
					dumpPythonScript(OverthereUtils.getName(scriptPath), obfuscatedScript);
				}
				OverthereFile uploadedScriptFile = ScriptUtils.uploadScript(conn, this.scriptPath, generatedScript);
				final int res = executePythonScript(ctx, conn, uploadedScriptFile);
				logger.debug("Exit code: {}", res);
				// Any non-zero exit code fails the step.
				if (res == 0) {
					return StepExitCode.SUCCESS;
				} else {
					return StepExitCode.FAIL;
				}
			}
		} finally {
			MDC.remove("scriptPath");
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Preview getPreview() {
		// Built once and cached, over a preview connection with no execution context and with
		// passwords masked.
		if (preview == null) {
			try (OverthereConnection poc = PreviewOverthereConnection.getPreviewConnection()) {
				String contents = aggregateScript(poc, null, true, false);
				preview = Preview.withSourcePathAndContents(scriptPath, contents);
			}
		}
		return preview;
	}

    /**
     * Order of the result: runtime scripts (standalone only), deployed library scripts, variables,
     * connect call, the step's script, disconnect call.
     */
    protected String aggregateScript(OverthereConnection connection, ExecutionContext ctx, boolean maskPasswords, boolean uploadArtifacts) {
        String pythonVarsPython = PythonVarsConverter.javaToPython(connection, scriptContext, uploadArtifacts, ctx, maskPasswords);

		StringBuilder b = new StringBuilder();

        // Same condition as in executePythonScript: runtime and connect/disconnect code is added
        // only when the script runs directly, not through the daemon. Keep the three checks here
        // in line with it.
        if (!container.runWithDaemon() || !connection.canStartProcess()) {
            appendRuntimeScripts(container, b);
        }

        appendDeployedRuntimeScripts(b);
		b.append("# PythonVars\n");
		b.append(pythonVarsPython);
        if (!container.runWithDaemon() || !connection.canStartProcess()) {
            b.append("#\nconnectFromStandAloneScript()\n");
        }
		b.append(ScriptUtils.loadScript(this.scriptPath));
        if (!container.runWithDaemon() || !connection.canStartProcess()) {
		    b.append("#\ndisconnectFromStandAloneScript()\n");
        }
		return b.toString();
	}

	/**
	 * Appends all Python runtime scripts to the script that is generated to run
	 * the given container.
	 *
	 * @param c the container to create the hooks for.
	 * @param b the String builder for the run scripts fragment.
	 */
	static void appendRuntimeScripts(PythonManagingContainer c, StringBuilder b) {
		appendBaseRuntimeScripts(b);
		appendContainerRuntimeScripts(c, b);
		appendContainerLibraryScripts(c, b);
	}


	/**
	 * Appends all "base" runtime scripts for Python.
	 *
	 * @param b the String builder for the hooks.
	 */
	private static void appendBaseRuntimeScripts(StringBuilder b) {
		ScriptUtils.appendScriptDir(BASE_RUNTIME_PATH, b);
	}

	/**
	 * Appends the container specific runtime scripts.
	 *
	 * @param c the container to create the hooks for.
	 * @param b the String builder for the hooks.
	 */
	private static void appendContainerRuntimeScripts(PythonManagingContainer c, StringBuilder b) {
		ScriptUtils.appendScriptDir(c.getRuntimePath(), b);
	}

	/**
	 * Appends scripts that form part of the library that is available to every Python script running in this container.
	 *
	 * @param c the container to create the hooks for.
	 * @param b the String builder for the hooks.
	 */
	private static void appendContainerLibraryScripts(PythonManagingContainer c, StringBuilder b) {
		// The property value is cast unchecked and must be a list of script paths.
		if (c.hasProperty("libraryScripts")) {
			List<String> scripts = (List<String>) c.getProperty("libraryScripts");
			ScriptUtils.appendScripts(scripts, b);
		}
	}

	/**
	 * Appends any Python module libraries available in the PythonStep's ScriptContext under
	 * the "deployed" or "prototype" keys.
	 *
	 * @param b the String builder for the hooks.
	 */
	private void appendDeployedRuntimeScripts(StringBuilder b) {
		// "deployed" wins over "prototype"; a value of another type under either key throws
		// ClassCastException.
		IPythonManagedDeployed deployed = (IPythonManagedDeployed) scriptContext.get("deployed");
		deployed = (deployed == null) ? (IPythonManagedDeployed) scriptContext.get("prototype") : deployed;
		if (deployed != null) {
			for (String script : deployed.getLibraryScripts()) {
				b.append(ScriptUtils.loadScript(script));
			}
		}
	}


	private int executePythonScript(final ExecutionContext ctx, final OverthereConnection conn, final OverthereFile script) {
		// The daemon is used only if the container asks for it and the connection can start
		// processes.
		if (container.runWithDaemon() && conn.canStartProcess()) {
			return getDaemon(ctx).executePythonScript(ctx, script);
		} else {
			return executePythonScriptDirectly(ctx, conn, script);
		}
	}

	protected int executePythonScriptDirectly(final ExecutionContext ctx, final OverthereConnection conn, final OverthereFile script) {
		logger.info("Executing Python script {} on {} (without daemon)", script, conn);
		try (DefaultExecutionOutputHandler stdoutHandler = DefaultExecutionOutputHandler.handleStdout(ctx);
			 DefaultExecutionOutputHandler stderrHandler = DefaultExecutionOutputHandler.handleStderr(ctx)) {
			return conn.execute(stdoutHandler, stderrHandler, container.getScriptCommandLine(script));
		}
	}

	private PythonDaemon getDaemon(ExecutionContext context) {
		// One daemon per container for the whole execution, cached in the context; a dead one is
		// replaced and started again.
		final String key = "DAEMON_" + container.getId();
		PythonDaemon daemon = (PythonDaemon) context.getAttribute(key);
		if (daemon == null || !daemon.isAlive()) {
			daemon = container.createDaemon();
			context.setAttribute(key, daemon);
			daemon.start(context);
		}
		return daemon;
	}

	/**
	 * @return the script path, for testing purposes.
	 */
	String getScriptPath() {
		return scriptPath;
	}

	/**
	 * @return the Python variables, for testing purposes.
	 */
	Map<String, Object> getPythonVars() {
		return this.scriptContext;
	}

    public void setUploadArtifactData(boolean uploadArtifactData) {
        this.uploadArtifactData = uploadArtifactData;
    }

    @Override
	public String toString() {
		return scriptPath;
	}

	public static void dumpPythonScript(final String scriptName, final String scriptContents) {
        ScriptUtils.dumpScript(scriptName, scriptContents, scriptsLogger);
	}

	/* * * * * PRIVATE FIELDS * * * * */

	private static final Logger logger = LoggerFactory.getLogger(PythonStep.class);

	/**
	 * Logger that dumps the contents of scripts when logged at TRACE level.
	 */
	private static final Logger scriptsLogger = LoggerFactory.getLogger("com.torrotro.deployit.plugin.python.scripts");


	@Override
	public Satellite getSatellite() {
		return this.container.getHost().getSatellite();
	}
}
