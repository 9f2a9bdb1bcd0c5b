package com.lanvelor.ad.environment;

import com.lanvelor.ad.repository.metadata.Step;
import com.lanvelor.ad.service.AutomatedDeploymentListener;
import com.torrotro.deployit.hostsession.CommandExecutionCallbackHandler;

/**
 * Notifies the AutomatedDeploymentListener of updates to the Step, updates the Step object with the result.
 * 
 */
public class StepCallbackHandler implements CommandExecutionCallbackHandler {

	private Step step;
	private AutomatedDeploymentListener adListener;

	/**
	 * Neither argument may be null, since every output line uses both.
	 */
	public StepCallbackHandler(Step step, AutomatedDeploymentListener adListener) {
		this.step = step;
		this.adListener = adListener;
	}

	/** {@inheritDoc} */
	@Override
	public void handleOutputLine(String line) {
		// The line is logged before notifying, so the listener sees the step already holding the
		// new line.
		step.addLogLine(line);
		adListener.stepUpdated(step);
	}

	/** {@inheritDoc} */
	@Override
	public void handleOutput(char c) {
		// Do nothing
	}

	/** {@inheritDoc} */
	@Override
	public void handleErrorLine(String line) {
		// Error lines get the same log entry and notification as normal output.
		handleOutputLine(line);
	}
}
