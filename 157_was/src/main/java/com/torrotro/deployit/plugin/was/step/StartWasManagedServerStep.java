/*
 * Starts a managed server by passing the start-server.py resource to the inherited script helper.
 * The arguments are the server name followed by its node name. The step succeeds only when the
 * helper returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;

public class StartWasManagedServerStep extends WasStepBase {

    protected static final String START_SERVER_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/start-server.py";

    protected WasManagedServer server;

    public StartWasManagedServerStep(final WasManagedServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Start managed server " + server + " on node " + server.getNode() + " in cell " + cell);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // Argument order is server name then node name, so the script must read them in that
        // order.
        return executeWsadminJythonScriptResource(ctx, START_SERVER_SCRIPT_RESOURCE_PATH, server.getName(), server.getNode().getName()) == 0;
    }

}
