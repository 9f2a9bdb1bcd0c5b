/*
 * Plans PowerShell steps for a deployed. The create, modify and destroy hooks each call addStep
 * with their own script and order. addStep adds a SecurePowerShellDeploymentStep only when that
 * script is set. A modify without a modify script plans the previous deployed's destroy step plus
 * this deployed's create step instead. By default, destroy has order 40 and create and modify have
 * 50.
 */
package com.torrotro.deployit.plugin.powershell;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.deployment.planning.Create;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.planning.Destroy;
import com.torrotro.deployit.plugin.api.deployment.planning.Modify;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployed;
import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A deployed handled by PowerShell scripts, with library scripts loaded before them: its create, modify and
 * destroy scripts run on its container's host with the deployed as "deployed". A modify without a script of its
 * own destroys the previous deployed and creates the new one.
 */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "A deployed handled by PowerShell scripts")
public class BasePowerShellDeployed<D extends Deployable> extends BaseDeployed<D, HostContainer> {
    /**
     * getLibraryScripts returns this list itself, so changes made through it change the deployed.
     */
    @Property(hidden = true, required = false, description = "PowerShell scripts loaded before each script of the deployed")
    private List<String> libraryScripts = new ArrayList<>();
    @Property(hidden = true, required = false, description = "PowerShell script (class path) run to create the deployed")
    private String createScript;
    @Property(hidden = true, required = false, description = "PowerShell script (class path) run to modify the deployed")
    private String modifyScript;
    @Property(hidden = true, required = false, description = "PowerShell script (class path) run to destroy the deployed")
    private String destroyScript;
    @Property(hidden = true, required = false, defaultValue = "50", description = "Order of the create step")
    private int createOrder = 50;
    @Property(hidden = true, required = false, defaultValue = "50", description = "Order of the modify step")
    private int modifyOrder = 50;
    /**
     * Destroy's default of 40 is below create's 50. When a modify is done as destroy plus create,
     * the old destroy step therefore has the lower order.
     */
    @Property(hidden = true, required = false, defaultValue = "40", description = "Order of the destroy step")
    private int destroyOrder = 40;

    public List<String> getLibraryScripts() {
        return libraryScripts;
    }

    @Create
    public void executeCreate(DeploymentPlanningContext ctx, Delta delta) {
        // Without a create script, nothing is planned for a create.
        addStep(ctx, createOrder, createScript, "Create");
    }

    @Modify
    public void executeModify(DeploymentPlanningContext ctx, Delta delta) {
        // Falls back when modifyScript is null or empty. The previous deployed plans a destroy
        // with its own destroy script and order, then this deployed plans its create. If neither
        // has a script, nothing is planned.
        if (!addStep(ctx, modifyOrder, modifyScript, "Modify")) {
            ((BasePowerShellDeployed<?>) delta.getPrevious()).executeDestroy(ctx, delta);
            executeCreate(ctx, delta);
        }
    }

    @Destroy
    public void executeDestroy(DeploymentPlanningContext ctx, Delta delta) {
        // Without a destroy script, nothing is planned for a destroy.
        addStep(ctx, destroyOrder, destroyScript, "Destroy");
    }

    /** Adds the step that runs the script, when there is one; says whether it did. */
    protected boolean addStep(DeploymentPlanningContext ctx, int order, String script, String verb) {
        // A null or empty script adds no step and returns false, which is what triggers the
        // fallback in executeModify.
        if (Strings.isNullOrEmpty(script)) {
            return false;
        }
        Map<String, Object> vars = new HashMap<>();
        // The script sees this deployed under "deployed". No other variables are set here.
        vars.put("deployed", this);
        // Verb "Create", name "app" and container "web" give the description "Create app on web".
        ctx.addStep(new SecurePowerShellDeploymentStep(getContainer(), this, script, vars, order,
                verb + " " + getName() + " on " + getContainer().getName()));
        return true;
    }
}
