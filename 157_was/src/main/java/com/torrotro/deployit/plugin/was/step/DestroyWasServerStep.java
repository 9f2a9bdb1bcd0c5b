/*
 * Removes a managed WebSphere server by running a wsadmin Jython script with the server's name as
 * its only argument, and reports success when the script returns 0.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasDeploymentManager;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;

@SuppressWarnings("UnusedDeclaration")
public class DestroyWasServerStep extends WasStepBase {
    protected static final String DESTROY_SERVER_SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/was/step/destroy-websphereserver.py";
    protected WasManagedServer server;

    public DestroyWasServerStep(WasManagedServer server) {
        // Uses the server's own cell as the deployment manager, so a caller needs only the server.
        this(server.getCell(), server);
    }

    public DestroyWasServerStep(WasDeploymentManager cell, WasManagedServer server) {
        super(cell);
        this.server = server;
        setDescription("Destroy server " + server + " in node " + server.getNode() + " in cell " + cell);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        // Only the server name is passed, so the node shown in the description is not sent to the
        // script.
        return (executeWsadminJythonScriptResource(ctx, DESTROY_SERVER_SCRIPT_RESOURCE_PATH, server.getName()) == 0);
    }
}
