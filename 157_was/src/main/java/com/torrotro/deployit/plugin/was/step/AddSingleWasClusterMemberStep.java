/*
 * Adds one managed server to a WAS cluster by running a bundled wsadmin Jython script for the
 * cluster's cell, passing node name, cluster name and member name in that order.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasCluster;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;
import com.torrotro.deployit.plugin.was.ci.WasNodeAgent;

public class AddSingleWasClusterMemberStep extends WasStepBase {
    protected static final String CLONE_CLUSTER_MEMBER_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/clone-cluster-member.py";
    protected WasCluster cluster;
    protected WasNodeAgent node;
    private WasManagedServer clusterServerMember;

    public AddSingleWasClusterMemberStep(WasCluster cluster, WasManagedServer clusterServermember) {
        super(cluster.getCell());
        this.clusterServerMember = clusterServermember;
        this.cluster = cluster;
        // The node comes from the member server, not from the cluster, so the member is created on
        // that server's own node.
        this.node = clusterServermember.getNode();
        setDescription("Add member " + clusterServermember + " to cluster " + cluster + " on node " + node + " in cell " + cell);
    }


    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The step succeeds only when the script exits with 0.
        return executeWsadminJythonScriptResource(ctx, CLONE_CLUSTER_MEMBER_SCRIPT_RESOURCE_PATH, node.getName(), cluster.getName(), clusterServerMember.getName()) == 0;
    }

}
