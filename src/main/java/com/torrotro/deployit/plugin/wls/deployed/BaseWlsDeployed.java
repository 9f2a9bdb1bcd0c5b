/*
 * Gives subclasses one way to plan a script step. addStep builds a PythonDeploymentStep on the
 * container's managing container, fills its variables from getPythonVars and sets artifact upload
 * from the options. It then adds the step with or without a checkpoint. The other addStep overload
 * and addStepWithCheckpoint differ only in whether an operation is passed, and subclasses choose
 * the script, verb, order and option set for each operation.
 */
package com.torrotro.deployit.plugin.wls.deployed;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.python.PythonDeploymentStep;
import com.torrotro.deployit.plugin.python.PythonManagedDeployed;
import com.torrotro.deployit.plugin.wls.container.WlsContainer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A deployed handled by WLST scripts that run on the domain of its container. The options of an operation are
 * passed to its steps ("uploadArtifactData": the step uploads the deployed's artifact for the script).
 */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "A deployed handled by WLST scripts")
public abstract class BaseWlsDeployed<D extends Deployable, C extends WlsContainer> extends PythonManagedDeployed<D, C> {

    /**
     * With the defaults, create and modify steps upload the artifact data; destroy steps, whose
     * option set is empty, do not.
     */
    @Property(hidden = true, required = false, defaultValue = "uploadArtifactData", description = "Options of the create steps")
    protected Set<String> createOptions = new HashSet<>();

    @Property(hidden = true, required = false, defaultValue = "uploadArtifactData", description = "Options of the modify steps")
    protected Set<String> modifyOptions = new HashSet<>();

    @Property(hidden = true, required = false, description = "Options of the destroy steps")
    protected Set<String> destroyOptions = new HashSet<>();

    /** Adds the step of the delta that runs the script (none without a script), the delta's checkpoint when an operation is given. */
    protected boolean addStep(DeploymentPlanningContext ctx, Delta delta, Operation operation, int order, String scriptPath, String verb, Set<String> options) {
        // A null or empty script means the operation has no step, and the false return lets the
        // caller tell.
        if (Strings.isNullOrEmpty(scriptPath)) {
            return false;
        }
        // Bound to the managing container, which for a WebLogic server or cluster is its domain,
        // not the container itself.
        PythonDeploymentStep step = new PythonDeploymentStep(order, getContainer().getManagingContainer(), scriptPath,
                getPythonVars(delta.getPrevious(), ctx.getDeployedApplication(), options), getDescription(verb));
        // Upload is on only when the option set holds exactly "uploadArtifactData".
        step.setUploadArtifactData(options.contains("uploadArtifactData"));
        // With no operation the step is added plainly; with one, the delta's checkpoint for that
        // operation is tied to this step.
        if (operation == null) {
            ctx.addStep(step);
        } else {
            ctx.addStepWithCheckpoint(step, delta, operation);
        }
        return true;
    }

    protected boolean addStep(DeploymentPlanningContext ctx, Delta delta, int order, String scriptPath, String verb, Set<String> options) {
        // Passes a null operation, so the step gets no checkpoint.
        return addStep(ctx, delta, null, order, scriptPath, verb, options);
    }

    protected boolean addStepWithCheckpoint(DeploymentPlanningContext ctx, Delta delta, Operation operation, int order, String scriptPath,
                                            String verb, Set<String> options) {
        // A null operation passed here still ends in a plain step without a checkpoint.
        return addStep(ctx, delta, operation, order, scriptPath, verb, options);
    }

    protected String getDescription(String verb) {
        // For example, verb "Create", deployed q1 and container ms1 give "Create q1 on ms1".
        return verb + " " + getName() + " on " + getContainer().getName();
    }

    /** The script's variables: this deployed, the one it replaces and the deployed application. */
    public Map<String, Object> getPythonVars(Deployed<?, ?> previous, DeployedApplication deployedApplication, Set<String> options) {
        // Public and built fresh on each call, so subclasses can override it and add entries of
        // their own.
        Map<String, Object> vars = new HashMap<>();
        vars.put("deployed", this);
        vars.put("previousDeployed", previous);
        vars.put("deployedApplication", deployedApplication);
        return vars;
    }
}
