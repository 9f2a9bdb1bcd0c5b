/*
 * A deployed checkpoint yak file. On create, modify and destroy alike, planning first checks the
 * deployed application's transient property and then plans a first step followed by a pause step.
 */
package com.torrotro.deployit.plugin.test.yak.ci;

import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployedArtifact;
import com.torrotro.deployit.plugin.test.yak.step.FirstStep;
import com.torrotro.deployit.plugin.test.yak.step.FirstTimePauseStep;

public class DeployedTransientCheckingYakFile extends BaseDeployedArtifact<YakCheckpointFile, YakServer> {


    @Create
    @Modify
    @Destroy
    public void checkTransient(final DeploymentPlanningContext ctx) {
        DeployedApplication app = ctx.getDeployedApplication();
        // The check applies only when the application type defines sampleTransientProp. If the
        // property is defined but null, planning throws and no steps are added.
        if (app.hasProperty("sampleTransientProp")) {
            if (app.getProperty("sampleTransientProp") == null) {
                throw new IllegalArgumentException("Transient property should be set on 'new' deployed application");
            }
        }
        ctx.addStep(new FirstStep());
        ctx.addStep(new FirstTimePauseStep(70));
    }

}
