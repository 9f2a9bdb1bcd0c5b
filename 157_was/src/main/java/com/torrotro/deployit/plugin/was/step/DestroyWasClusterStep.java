/*
 * Removes a WebSphere cluster by running a wsadmin Jython script with the cluster's name as its
 * only argument, and reports success when the script returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.plugin.was.ci.WasCluster;
import com.torrotro.deployit.plugin.was.ci.WasDeploymentManager;

@SuppressWarnings("UnusedDeclaration")
public class DestroyWasClusterStep extends WasStepBase {
    protected static final String DESTROY_CLUSTER_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-webspherecluster.py";
    protected WasCluster cluster;

    public DestroyWasClusterStep(WasCluster cluster) {
        // Takes both the host and the deployment manager from the cluster's own cell, so a caller
        // needs to supply only the cluster.
        this(cluster.getCell().getHost(), cluster.getCell(), cluster);
    }

    public DestroyWasClusterStep(Host cellHost, WasDeploymentManager cell, WasCluster cluster) {
        super(cell);
        this.cluster = cluster;
        setDescription("Destroy cluster " + cluster + " in cell " + cell);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The script identifies the cluster by name alone.
        return (executeWsadminJythonScriptResource(ctx, DESTROY_CLUSTER_SCRIPT_RESOURCE_PATH, cluster.getName()) == 0);
    }
}
