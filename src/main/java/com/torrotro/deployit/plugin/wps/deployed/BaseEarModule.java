/*
 * Plans undeployment for a virtual process-server EAR module, optionally adding a process and task
 * cleanup step next to the inherited destroy steps. A flag on the deployed application picks the
 * step: if true, the delete script is used; if false, the stop script is used, but only when
 * stopProcessAndTaskTemplates is set.
 */
package com.torrotro.deployit.plugin.wps.deployed;

import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.was.deployed.ExtensibleDeployedArtifact;

@Metadata(virtual = true,
        description = "Websphere Process Server Ear Module")
public class BaseEarModule extends ExtensibleDeployedArtifact {

    /**
     * This key is read from the deployed application, not from this module.
     */
    public static final String BPC_FORCE_UNDEPLOYMENT = "bpcForceUndeployment";

    @Property(hidden = true, required = false,
            description = "Python script invoked to delete and stop process, task instances")
    private String deleteBpcTemplatesScript;


    /**
     * Step order for the delete script, which defaults to 9, the same as the stop script's order.
     */
    @Property(hidden = true, defaultValue = "9",
            description = "The order in which  the delete and stop process, task instances step will be executed.")
    private int deleteBpcTemplatesScriptOrder;

    @Property(hidden = true, required = false,
            description = "Python script invoked to stop process, task instances")
    private String stopBpcTemplatesScript;


    @Property(hidden = true, defaultValue = "9",
            description = "The order in which  stop process, task instances step will be executed.")
    private int stopBpcTemplatesScriptOrder;

    @Property(required = false, defaultValue = "true", category = "WPS",
            description = "Stop process, task instances before undeployment.")
    private boolean stopProcessAndTaskTemplates = true;


    @Override
    public void destroy(DeploymentPlanningContext ctx, Delta delta) {
        // If the application lacks this key, no cleanup step is added, whatever
        // stopProcessAndTaskTemplates says.
        if (ctx.getDeployedApplication().hasProperty(BPC_FORCE_UNDEPLOYMENT)) {
            // The value is cast and unboxed, so it must be a non-null Boolean.
            Boolean bpcForceUndeployment = (Boolean) ctx.getDeployedApplication().getProperty(BPC_FORCE_UNDEPLOYMENT);
            if (bpcForceUndeployment) {
                // Forced undeployment wins, and the stop setting is then not consulted.
                addStep(ctx, deleteBpcTemplatesScriptOrder, deleteBpcTemplatesScript, "Deleting processes and tasks", false);
            } else if (stopProcessAndTaskTemplates) {
                addStep(ctx, stopBpcTemplatesScriptOrder, stopBpcTemplatesScript, "Stopping processes and tasks", false);
            }
        }
        // The inherited destroy steps are planned in every case.
        super.destroy(ctx, delta);
    }
}
