/*
 * Runs the shared PowerShell script logic as a deployment step and reports the fixed order it was
 * given at construction. The execute method hands the deployment context straight to the base
 * class's doExecute.
 */
package com.torrotro.deployit.plugin.powershell;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.execution.Step;

import java.util.Map;

public class PowerShellDeploymentStep extends PowerShellStep<DeploymentExecutionContext>  implements DeploymentStep {
	private int order;
	
	/**
	 * The pythonVars map becomes the base class's PowerShell variables; super rejects null for it
	 * and for every other argument except order.
	 */
	public PowerShellDeploymentStep(int order, PowerShellContainer container, String scriptPath, Map<String, Object> pythonVars, String description) {
		super(container, scriptPath, pythonVars, description);
		this.order = order; 
	}

	@Override
	public Step.Result execute(DeploymentExecutionContext ctx) throws Exception {
		return doExecute(ctx);
	}

	@Override
	public int getOrder() {
		return order;
	}
}
