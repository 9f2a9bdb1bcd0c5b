/*
 * Removes one managed server from a cluster by running a wsadmin Jython script resource with the
 * node, cluster and server names, and succeeds only on a return value of 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasCluster;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;
import com.torrotro.deployit.plugin.was.ci.WasNodeAgent;

public class RemoveWasClusterMemberStep extends WasStepBase {
    protected static final String REMOVE_CLUSTER_MEMBER_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/remove-cluster-member.py";

    protected WasCluster cluster;
    protected WasNodeAgent node;
    private WasManagedServer clusterServerMember;

    public RemoveWasClusterMemberStep(WasCluster cluster, WasManagedServer clusterServerMember) {
        super(cluster.getCell());
        this.clusterServerMember = clusterServerMember;
        this.cluster = cluster;
        // The node is taken from the member server rather than passed in, so the node named in the
        // script call is the one that server reports.
        this.node = clusterServerMember.getNode();
        // The cell referred to here is the base-class field that super(cluster.getCell()) has
        // already set, so this must stay after the super call.
        setDescription("Remove member " + clusterServerMember + " for cluster \"" + cluster + "\" on node \"" + node + "\" in cell \"" + cell + "\"");
    }


    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The script receives its arguments in the order node name, cluster name, server name.
        return executeWsadminJythonScriptResource(ctx, REMOVE_CLUSTER_MEMBER_SCRIPT_RESOURCE_PATH, node.getName(), cluster.getName(), clusterServerMember.getName()) == 0;
    }
}
