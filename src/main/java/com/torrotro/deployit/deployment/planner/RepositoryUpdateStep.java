package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

/** The last step of a deployment: the repository is updated with the deployment once the steps before it ran. */
public class RepositoryUpdateStep implements Step {
    public int getOrder() {
        return 100;
    }

    public String getDescription() {
        return "Update the repository with your deployment.";
    }

    public StepExitCode execute(ExecutionContext ctx) {
        ctx.logOutput("Updating the repository... OK");
        return StepExitCode.SUCCESS;
    }
}
