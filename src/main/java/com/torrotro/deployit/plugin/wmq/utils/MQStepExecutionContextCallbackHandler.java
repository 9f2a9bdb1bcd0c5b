/*
 * Forwards each command output and error line to the step execution context's log and appends it
 * to its own buffer, which callers read through the getters and reset through the clear methods.
 * Characters passed one at a time are dropped.
 */
package com.torrotro.deployit.plugin.wmq.utils;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.hostsession.CommandExecutionCallbackHandler;

/**
 * MQStepExecutionContextCallbackHandler logs command output and error lines to the step execution context and collects them.
 *
 *
 */
@Deprecated
public class MQStepExecutionContextCallbackHandler implements
		CommandExecutionCallbackHandler {

	private final StepExecutionContext ctx;

	private StringBuffer outputLine;
	private StringBuffer errorLine;

	public MQStepExecutionContextCallbackHandler(StepExecutionContext ctx) {
		outputLine = new StringBuffer();
		errorLine = new StringBuffer();
		this.ctx = ctx;
	}

	@Override
	public void handleOutputLine(String line) {
		ctx.logOutput(line);
		// Lines are appended with no separator, so output lines "a" then "b" collect as "ab".
		outputLine.append(line);
	}

	@Override
	public void handleErrorLine(String line) {
		ctx.logError(line);
		errorLine.append(line);
	}

	@Override
	public void handleOutput(char letter) {
		// single characters are ignored; output is collected per line
	}

	public StringBuffer getOutputLine() {
		return outputLine;
	}

	public void setOutputLine(StringBuffer outputLine) {
		this.outputLine = outputLine;
	}

	public StringBuffer getErrorLine() {
		return errorLine;
	}

	public void setErrorLine(StringBuffer errorLine) {
		this.errorLine = errorLine;
	}

	/**
	 * Replaces the buffer rather than emptying it, so a buffer fetched earlier through
	 * getOutputLine keeps its old text.
	 */
	public void clearOutputline() {
		outputLine = new StringBuffer();
	}

	public void clerErrorLine() {
		errorLine = new StringBuffer();
	}
}
