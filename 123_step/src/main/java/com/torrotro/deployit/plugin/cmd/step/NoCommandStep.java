/*
 * Acts as the undeploy step for a command: it runs nothing on the host and only logs that any
 * undeployment on the target middleware must be done by hand.
 */
package com.torrotro.deployit.plugin.cmd.step;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.cmd.deployed.DeployedCommand;

/**
 * Placeholder for the undeploy step of a command; it leaves the target middleware untouched.
 */
public class NoCommandStep implements DeploymentStep {
    private DeployedCommand command;
    private int order;

    public NoCommandStep(int order, DeployedCommand command) {
        this.order = order;
        this.command = command;
    }

    public String getDescription() {
        return "Undo " + command.getName();
    }

    @Override
    public Step.Result execute(DeploymentExecutionContext context) throws Exception {
        // Always returns Success, so undeploying a command never fails at this step.
        context.logOutput("Please note the command will be undeployed from Deployit. The target middleware will not be affected. Any undeployment changes required on the target middleware should be manually performed.");
        return Step.Result.Success;
    }

    public int getOrder() {
        return order;
    }
}
