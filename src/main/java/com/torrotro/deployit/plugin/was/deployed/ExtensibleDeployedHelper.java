/*
 * Queues node synchronisation at a given plan order for every NodeAgent among a container's nodes.
 * Nodes of any other kind are skipped. A negative order, such as -1, adds nothing, which lets a
 * sync order property turn synchronisation off.
 */
package com.torrotro.deployit.plugin.was.deployed;

import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.was.container.Node;
import com.torrotro.deployit.plugin.was.container.NodeAgent;
import com.torrotro.deployit.plugin.was.container.NodeSynchronizer;
import com.torrotro.deployit.plugin.was.container.WasContainer;

class ExtensibleDeployedHelper {

    public static void syncNodes(DeploymentPlanningContext ctx, int order, WasContainer container) {
        if (order >= 0) {
            for (Node node : container.getNodes()) {
                if (node instanceof NodeAgent) {
                    NodeSynchronizer.addNodeToSync(ctx, order, (NodeAgent) node);
                }
            }
        }
    }

}
