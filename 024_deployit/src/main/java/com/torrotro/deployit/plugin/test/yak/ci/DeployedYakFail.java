/*
 * A deployed yak whose create and modify planning each add one FailStep, so any create or modify
 * plan for it holds that step. It defines no destroy planning.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.test.yak.step.FailStep;

public class DeployedYakFail extends BaseDeployed<YakFail, YakServer> {

    @Modify
    @Create
    public void create(DeploymentPlanningContext result) {
        result.addStep(new FailStep());
    }

}
