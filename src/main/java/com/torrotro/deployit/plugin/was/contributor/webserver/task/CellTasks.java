/*
 * Adds planning steps that update and then distribute a cell's global web server plugin
 * configuration. Script names, step orders and the web server list all come from the cell's
 * dynamic properties. updateGlobalPlugin adds one Python step that runs the configured script with
 * the cell bound as "container". propagateGlobalPlugin adds one copy step for each unmanaged web
 * server listed on the cell.
 */
package com.torrotro.deployit.plugin.was.contributor.webserver.task;

import com.google.common.collect.ImmutableMap;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.python.PythonDeploymentStep;
import com.torrotro.deployit.plugin.was.container.Cell;
import com.torrotro.deployit.plugin.was.step.GlobalWebServerPluginConfigurationCopyStep;

import java.util.List;

public class CellTasks {

    private static final String UPDATE_GLOBAL_PLUGIN_SCRIPT_PROPERTY = "updateGlobalPluginScript";
    private static final String UPDATE_GLOBAL_PLUGIN_ORDER_PROPERTY = "updateGlobalPluginOrder";
    private static final String PROPAGATE_GLOBAL_PLUGIN_ORDER_PROPERTY = "propagateGlobalPluginOrder";
    private static final String UNMANAGED_WEB_SERVERS_PROPERTY = "unmanagedWebServers";

    public static void updateGlobalPlugin(final Cell cell, final DeploymentPlanningContext ctx) {
        // The step description embeds the cell name. For example, a cell named c1 gives "Update
        // global web server plugin configuration for 'c1'".
        ctx.addStep(new PythonDeploymentStep((Integer) cell.getProperty(UPDATE_GLOBAL_PLUGIN_ORDER_PROPERTY),
                cell, (String) cell.getProperty(UPDATE_GLOBAL_PLUGIN_SCRIPT_PROPERTY),
                ImmutableMap.of("container", (Object)cell),
                String.format("Update global web server plugin configuration for '%s'", cell.getName())
        ));
    }

    public static void propagateGlobalPlugin(final Cell cell, final DeploymentPlanningContext ctx) {
        // Every listed web server gets its own copy step, and all of them share the order from
        // propagateGlobalPluginOrder. An empty list adds no steps.
        for (final BaseConfigurationItem webserver : (List<BaseConfigurationItem>)cell.getProperty(UNMANAGED_WEB_SERVERS_PROPERTY)) {
            ctx.addStep(
                    new GlobalWebServerPluginConfigurationCopyStep(
                            (Integer) cell.getProperty(PROPAGATE_GLOBAL_PLUGIN_ORDER_PROPERTY),
                            cell,
                            webserver)
            );
        }
    }
}
