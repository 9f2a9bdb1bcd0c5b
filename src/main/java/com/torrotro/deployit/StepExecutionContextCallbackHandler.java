package com.torrotro.deployit;

import com.torrotro.deployit.hostsession.CommandExecutionCallbackHandler;

/**
 * Passes the output of a host command to the log of the step being executed.
 */
public class StepExecutionContextCallbackHandler implements CommandExecutionCallbackHandler {

	private final StepExecutionContext ctx;

	public StepExecutionContextCallbackHandler(StepExecutionContext ctx) {
		this.ctx = ctx;
	}

	public void handleOutput(char output) {
	}

	public void handleOutputLine(String outputLine) {
		ctx.logOutput(outputLine);
	}

	public void handleErrorLine(String errorLine) {
		ctx.logError(errorLine);
	}
}
