/*
 * A deployment step with order 100 that only logs an update message and reports success; it makes
 * no repository calls itself.
 */
package com.torrotro.deployit.task.step;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.execution.Step;

public class RepositoryUpdateStep implements DeploymentStep {
    public int getOrder() {
        return 100;
    }

    public String getDescription() {
        return "Update the repository with your deployment.";
    }

    public Step.Result execute(final DeploymentExecutionContext context) throws Exception {
        context.logOutput("Updating the repository... OK");
        return Step.Result.Success;
    }
}
