/*
 * Adds to a deployment plan one Python step that synchronizes a node agent. The planning context's
 * attributes record which nodes already have a step, so the step is added at most once per node
 * and context. The step runs SYNC_SCRIPT through the node's managing container, with the node as
 * the variable container.
 */
package com.torrotro.deployit.plugin.was.container;

import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.python.PythonDeploymentStep;

import java.util.HashMap;
import java.util.Map;

/** Plans one synchronization of each node agent per plan, at the order of the first request for it. */
public final class NodeSynchronizer {
    public static final String SYNC_SCRIPT = "was/container/synchronize-node.py";

    private NodeSynchronizer() {
    }

    public static void addNodeToSync(DeploymentPlanningContext ctx, int order, NodeAgent node) {
        // Keyed by the node's id, so two nodes with the same name in different cells get separate
        // entries.
        String key = "was.syncNode." + node.getId();
        // A later request for the same node is ignored: requests at orders 70 then 60 leave one
        // step at 70.
        if (ctx.getAttribute(key) != null) {
            return;
        }
        // Recorded before the step is added, marking the node as planned.
        ctx.setAttribute(key, node);
        Map<String, Object> vars = new HashMap<>();
        vars.put("container", node);
        ctx.addStep(new PythonDeploymentStep(order, node.getManagingContainer(), SYNC_SCRIPT, vars, "Synchronize node " + node.getName()));
    }
}
