/*
 * Pauses for a fixed number of milliseconds so the JBoss server can finish deployments, then
 * always reports success.
 */
package com.torrotro.deployit.plugin.jbossas.step;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;

public class JbossasWaitForDeploymentsToCompleteStep implements Step {

	 	/**
	 	 * Milliseconds to sleep. Thread.sleep throws IllegalArgumentException if this is negative.
	 	 */
	 	private int deploymentCompletionWaitTime = 0;
	 	
	    public JbossasWaitForDeploymentsToCompleteStep(int deploymentCompletionWaitTime) {
	    	this.deploymentCompletionWaitTime = deploymentCompletionWaitTime;
	    }

	    public String getDescription() {
	        return "Wait " + deploymentCompletionWaitTime + "ms for JBoss server to complete deployments";
	    }

	    public boolean execute(StepExecutionContext ctx) {
	        ctx.logOutput("Waiting "+ deploymentCompletionWaitTime + "ms for JBoss server to complete deployments");
	        try {
				Thread.sleep(deploymentCompletionWaitTime);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so later code can see it. The step still returns
				// true.
				Thread.currentThread().interrupt();
			}
	        return true;
	    }
	}
