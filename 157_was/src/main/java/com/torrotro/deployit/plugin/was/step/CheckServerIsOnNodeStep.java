/*
 * Checks through a wsadmin Jython script that a server, given by name, runs on a node agent in the
 * node's cell; the step passes only on exit code 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasNodeAgent;

public class CheckServerIsOnNodeStep extends WasStepBase {
    protected static final String CHECK_SERVER_IS_ON_NODE_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/check-server-is-on-node.py";
    protected WasNodeAgent node;
    protected String serverName;

    public CheckServerIsOnNodeStep(String serverName, WasNodeAgent node) {
        super(node.getCell());
        this.node = node;
        this.serverName = serverName;
        setDescription("Check server " + serverName + " runs on node " + node + " in cell " + cell);
    }

    private WasNodeAgent getNode() {
        return node;
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The node name comes first and the server name second, which is the reverse of the order
        // in the cluster membership check.
        return executeWsadminJythonScriptResource(ctx, CHECK_SERVER_IS_ON_NODE_SCRIPT_RESOURCE_PATH, getNode().getName(),
                serverName) == 0;
    }


}
