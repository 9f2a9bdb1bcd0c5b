package com.lanvelor.ad.deployment;

import com.lanvelor.ad.repository.metadata.Step;
import com.lanvelor.ad.repository.metadata.StepState;
import com.lanvelor.ad.service.AutomatedDeploymentListener;

import java.util.Map;

/**
 * This step pauses execution of the change plan.
 * 
 */
public class PauseStep extends Step {

	public PauseStep(String description) {
		super(description);
	}

	/**
	 * Default description for a plain pause in a change plan.
	 */
	public PauseStep() {
		this("Pause execution of the change plan");
	}

	@Override
	public boolean doExecute(AutomatedDeploymentListener automatedDeploymentListener, Map<String, Object> secAttributes) {
		// The log line tells the user why execution stopped and that only they can resume it.
		addLogLine("Execution of the change plan has been paused until the user continues");
		// get out of the execution loop
		setState(StepState.PAUSED);
		// The PAUSED state set above is what separates this stop from an ordinary step result.
		return false;
	}
}
