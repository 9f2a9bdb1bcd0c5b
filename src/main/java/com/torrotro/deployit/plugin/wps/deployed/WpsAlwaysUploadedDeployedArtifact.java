/*
 * Makes every planned step for this deployed artifact upload the artifact data, whatever its
 * caller asks for, by overriding one step-creation hook of the extensible deployed artifact and
 * leaving the rest to the superclass.
 */
package com.torrotro.deployit.plugin.wps.deployed;

import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.python.PythonManagedDeployed;
import com.torrotro.deployit.plugin.was.deployed.ExtensibleDeployedArtifact;

/**
 * Always uploads the artifact data when adding a step.
 */
@Metadata(virtual = true)
public class WpsAlwaysUploadedDeployedArtifact extends ExtensibleDeployedArtifact {
    @Override
    protected boolean addStep(DeploymentPlanningContext ctx, int order, String scriptPath, String verb, boolean uploadArtifactData,
            PythonManagedDeployed.CheckpointInfo checkpointInfo) {
        // The caller's uploadArtifactData value is discarded and true is passed instead, while
        // context, order, script path, verb and checkpoint info pass through unchanged.
        return super.addStep(ctx, order, scriptPath, verb, true, checkpointInfo);
    }
}
