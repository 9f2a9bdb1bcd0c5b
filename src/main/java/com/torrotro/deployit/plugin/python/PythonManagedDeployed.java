package com.torrotro.deployit.plugin.python;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A deployed handled by Python scripts that run on its container's managing container, with the
 * deployed as "deployed" and its library scripts loaded first.
 */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "A deployed handled by Python scripts")
public abstract class PythonManagedDeployed<D extends Deployable, C extends Container> extends BaseDeployed<D, C> implements IPythonManagedDeployed {

    @Property(hidden = true, required = false, description = "Python scripts loaded before each script of the deployed")
    private List<String> libraryScripts = new ArrayList<>();

    @Override
    public List<String> getLibraryScripts() {
        return libraryScripts;
    }

    protected boolean addStep(DeploymentPlanningContext ctx, int order, String scriptPath, String verb, CheckpointInfo checkpoint) {
        return addStep(ctx, order, scriptPath, verb, true, checkpoint);
    }

    protected boolean addStep(DeploymentPlanningContext ctx, int order, String scriptPath, String verb, boolean uploadArtifactData) {
        return addStep(ctx, order, scriptPath, verb, uploadArtifactData, null);
    }

    /** Adds the step that runs the script (none when there is no script), with a checkpoint when given; says whether it did. */
    protected boolean addStep(DeploymentPlanningContext ctx, int order, String scriptPath, String verb, boolean uploadArtifactData,
                              CheckpointInfo checkpoint) {
        if (Strings.isNullOrEmpty(scriptPath)) {
            return false;
        }
        Map<String, Object> vars = new HashMap<>();
        vars.put("deployed", this);
        PythonDeploymentStep step = new PythonDeploymentStep(order, getManagingContainer(), scriptPath, vars,
                verb + " " + getName() + " on " + getContainer().getName());
        step.setUploadArtifactData(uploadArtifactData);
        if (checkpoint == null) {
            ctx.addStep(step);
        } else {
            ctx.addStepWithCheckpoint(step, checkpoint.delta, checkpoint.operation);
        }
        return true;
    }

    private PythonManagingContainer getManagingContainer() {
        C container = getContainer();
        return container instanceof PythonManagedContainer ? ((PythonManagedContainer) container).getManagingContainer()
                : (PythonManagingContainer) container;
    }

    /** The delta a step is the checkpoint of, and as which operation. */
    public static class CheckpointInfo {
        public final Delta delta;
        public final Operation operation;

        public CheckpointInfo(Delta delta, Operation operation) {
            this.delta = delta;
            this.operation = operation;
        }
    }
}
