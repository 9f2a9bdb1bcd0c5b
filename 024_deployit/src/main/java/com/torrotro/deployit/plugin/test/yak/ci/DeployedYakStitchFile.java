/*
 * A deployed stitch yak file. It plans a start step on create, a delete step on destroy, and on
 * modify the previous deployed's delete step followed by an upgrade step. It also offers a check
 * that scans the logs of the running task's steps for double-brace placeholders.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact;
import com.torrotro.deployit.plugin.test.yak.step.DeleteYakFileFromServerStep;
import com.torrotro.deployit.plugin.test.yak.step.StartDeployedYakStitchFileStep;
import com.torrotro.deployit.plugin.test.yak.step.UpgradeYakFileOnServerStep;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployedYakStitchFile extends BaseDeployedArtifact<YakStitchFile, YakServer> {

    private static final Logger logger = LoggerFactory.getLogger(DeployedYakStitchFile.class);

    @Create
    public void deploy(DeploymentPlanningContext result) {
        logger.info("Adding start artifact");
        result.addStep(new StartDeployedYakStitchFileStep(this));
    }

    @Modify
    public void upgrade(DeploymentPlanningContext result, Delta delta) {
        logger.info("Adding upgrade step");
        // The previous deployed is cast to this type. Its destroy adds the delete step to the same
        // context before the upgrade step is added, so deletion comes first in the add order.
        DeployedYakStitchFile previous = (DeployedYakStitchFile) delta.getPrevious();
        previous.destroy(result);
        result.addStep(new UpgradeYakFileOnServerStep());
    }

    @Destroy
    public void destroy(DeploymentPlanningContext result) {
        logger.info("Adding undeploy step");
        result.addStep(new DeleteYakFileFromServerStep());
    }

    public boolean hasUnresolvedPlaceholders(ExecutionContext ctx) {
        try {
            TaskSpecification task = (TaskSpecification) ctx.getAttribute("taskExecutionContext");
            // The pattern matches word characters wrapped in two braces on each side, for example
            // {{port}}. A single-brace {port} does not match.
            Pattern placeholderRegex = Pattern.compile("[{]{2}\\w+[}]{2}");
            // Returns true at the first step whose log contains a match.
            for (StepState step : task.getBlock().getStepList()) {
                if (placeholderRegex.matcher(step.getLog()).find()) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing attribute or one that is not a TaskSpecification, is
            // reported as no placeholders found.
            return false;
        }
        return false;
    }
}
