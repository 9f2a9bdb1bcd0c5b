/*
 * Checks through a wsadmin Jython script that a managed server is a member of a named cluster in
 * the server's cell, and fails the step on any non-zero exit code.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;
import com.torrotro.deployit.util.ExtendedStringUtils;

public class CheckServerIsInClusterStep extends WasStepBase {
    protected static final String CHECK_SERVER_IS_IN_CLUSTER_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/check-server-is-in-cluster.py";
    protected WasManagedServer server;
    protected String clusterName;

    /**
     * The cluster is given by name only, so it need not exist as a configuration item.
     */
    public CheckServerIsInClusterStep(String clusterName, WasManagedServer server) {
        super(server.getCell());
        this.server = server;
        this.clusterName = clusterName;
        setDescription("Check server " + server + " is a member of cluster " + ExtendedStringUtils.getQuotedString(clusterName) + " in cell " + cell);
    }

    private WasManagedServer getServer() {
        return server;
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The argument order is the server name, then the cluster name.
        return executeWsadminJythonScriptResource(ctx, CHECK_SERVER_IS_IN_CLUSTER_SCRIPT_RESOURCE_PATH, getServer().getName(),
                clusterName) == 0;
    }


}
