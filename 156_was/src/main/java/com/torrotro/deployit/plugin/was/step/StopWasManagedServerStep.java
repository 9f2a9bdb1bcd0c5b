/*
 * Stops one managed server, optionally forcibly, through a bundled wsadmin Jython script, and
 * succeeds only when the script exits with 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;

public class StopWasManagedServerStep extends WasStepBase {
    protected static final String STOP_SERVER_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/stop-server.py";

    protected WasManagedServer server;
    protected boolean forced;

    public StopWasManagedServerStep(WasManagedServer server, boolean forced) {
        super(server.getCell());
        this.server = server;
        this.forced = forced;
        // The description gets a "(forcibly) " marker only when forced is true; otherwise the
        // empty string leaves it unchanged.
        String forcibly = "";
        if (forced) {
            forcibly = "(forcibly) ";
        }
        setDescription("Stop server " + forcibly + server + " in node " + server.getNode() + " in cell " + cell);
    }

    public boolean execute(StepExecutionContext ctx) {
        // The forced flag reaches the script as the text "true" or "false", after the server and
        // node names.
        return executeWsadminJythonScriptResource(ctx, STOP_SERVER_SCRIPT_RESOURCE_PATH, server.getName(), server.getNode().getName(), Boolean.toString(forced)) == 0;
    }
}
