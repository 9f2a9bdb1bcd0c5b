/*
 * Starts one managed server by running a bundled wsadmin Jython script with the server and node
 * names; the step succeeds only when the script exits with 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;

public class StartWasManagedServerStep extends WasStepBase {
    protected static final String START_SERVER_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/start-server.py";

    protected WasManagedServer server;

    public StartWasManagedServerStep(WasManagedServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Start managed server " + server + " on node " + server.getNode() + " in cell " + cell);
    }

    public boolean execute(StepExecutionContext ctx) {
        // Arguments are passed in order: server name, then node name.
        return executeWsadminJythonScriptResource(ctx, START_SERVER_SCRIPT_RESOURCE_PATH, server.getName(), server.getNode().getName()) == 0;
    }

}
