/*
 * Builds one PowerShell script from runtime library scripts, converted variables and a target
 * script, uploads it over a remote connection, runs it and maps the exit code to a step result.
 * doExecute drives the flow: it opens a connection, calls aggregateScript, uploads the result and
 * then calls executePowerShellScript. Each run opens its own connection and closes it afterwards.
 * The uploadArtifactData flag is read during aggregation, so setUploadArtifactData only affects
 * executions that start after it is called.
 */
package com.torrotro.deployit.plugin.powershell;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.io.Closeables.closeQuietly;
import static com.torrotro.deployit.plugin.api.execution.Step.Result.Fail;
import static com.torrotro.deployit.plugin.api.execution.Step.Result.Success;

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

abstract class PowerShellStep<C extends ExecutionContext> implements Step<C> {

	private static final String STANDARD_RUNTIME_PATH = "powershell/runtime";

	private PowerShellContainer container;
	private String scriptPath;
	private Map<String, Object> powerShellVars;
	private String description;
	/**
	 * Defaults to true and is passed to PowerShellVarsConverter on every aggregation.
	 */
	private boolean uploadArtifactData = true;

	public PowerShellStep(PowerShellContainer container, String scriptPath, Map<String, Object> powerShellVars, String description) {
		this.container = checkNotNull(container, "container is null");
		this.scriptPath = checkNotNull(scriptPath , "scriptPath is null");
		this.powerShellVars = checkNotNull(powerShellVars, "powerShellVars is null");
		this.description = checkNotNull(description ,  "description is null");
	}
	
	protected Step.Result doExecute(ExecutionContext ctx) throws Exception {
		// The scriptPath MDC entry tags every log line of this run, and the outer finally removes
		// it even if opening the connection throws.
		MDC.put("scriptPath", this.scriptPath);
		try {
			final OverthereConnection conn = container.getHost().getConnection();
			try {
				String finalScript = aggregateScript(conn);
				ScriptUtils.dumpScript(OverthereUtils.getName(scriptPath), finalScript, scriptsLogger);
				OverthereFile uploadedScriptFile = ScriptUtils.uploadScript(conn, scriptPath, finalScript);
				int res = executePowerShellScript(ctx, conn, uploadedScriptFile);
				logger.debug("Exit code: {}", res);
				// Only exit code 0 yields Success; any other code, such as 1, yields Fail, while
				// exceptions propagate to the caller instead.
				return (res == 0) ? Success : Fail;
			} finally {
				// Closing here releases the connection even when aggregation, upload or execution
				// throws.
				closeQuietly(conn);
			}
		} finally {
			MDC.remove("scriptPath");
		}
	}
	
	/**
	 * Parts are appended in a fixed order: the standard runtime, then the container's runtime,
	 * then the variables, and the target script last.
	 */
	protected String aggregateScript(OverthereConnection connection) {
		// Conversion gets the connection and the uploadArtifactData flag along with the variables.
		String convertedVars = PowerShellVarsConverter.javaToPowerShell(connection, powerShellVars, uploadArtifactData);
		StringBuilder b = new StringBuilder();
		b.append(ScriptUtils.loadScriptDir(STANDARD_RUNTIME_PATH));
		b.append(ScriptUtils.loadScriptDir(container.getRuntimePath()));
		b.append("# PowerShellVars\n");
		b.append(convertedVars);
		b.append(ScriptUtils.loadScript(scriptPath));
		// PowerShell scripts are run on Windows hosts, so use CRLF line endings
		return b.toString().replaceAll("\n", "\r\n");
	}

	private int executePowerShellScript(ExecutionContext ctx, final OverthereConnection conn, OverthereFile script) {
		logger.info("Executing PowerShell script {} on {}", script, conn);
		// The handler passes the process output to the execution context, and the finally block
		// closes it even if execute throws.
		AutoFlushingExecutionContextOverthereProcessOutputHandler handler = new AutoFlushingExecutionContextOverthereProcessOutputHandler(ctx);
		try {
			// The returned value is the remote process exit code, which doExecute turns into a
			// result.
			return conn.execute(handler, container.getScriptCommandLine(script));
		} finally {
			handler.close();
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setUploadArtifactData(boolean uploadArtifactData) {
		this.uploadArtifactData = uploadArtifactData;
	}

	private static Logger logger = LoggerFactory.getLogger(PowerShellStep.class);
	private static final Logger scriptsLogger = LoggerFactory.getLogger("com.torrotro.deployit.plugin.powershell.scripts");

}
