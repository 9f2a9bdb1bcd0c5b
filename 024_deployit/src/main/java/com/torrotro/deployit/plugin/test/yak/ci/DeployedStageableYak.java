/*
 * A deployed yak file on a staging server. On both create and modify it plans one milking step,
 * which receives this deployed as its argument.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact;
import com.torrotro.deployit.plugin.test.yak.step.YakMilkingStep;

public class DeployedStageableYak extends BaseDeployedArtifact<YakFile, YakStagingServer> {

    @Modify
    @Create
    public void create(DeploymentPlanningContext result) {
        result.addStep(new YakMilkingStep(this));
    }

}
