/*
 * Looks up the server's errorStreamRedirect sub-object by name in the cell configuration, copies
 * its "fileName" into the server's JVM stderr setting, and fails with an error log when the lookup
 * yields nothing.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;

import java.util.Map;

/**
 * Retrieves the Error Stream Redirect attributes of a WebSphere server
 */

public class RetrieveWasServerErrorStreamRedirectPropertiesStep
        extends WasStepBase {

    private WasServer server;

    public RetrieveWasServerErrorStreamRedirectPropertiesStep(WasServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve errorStreamRedirect properties of server " + server);
    }

    /**
     * Execute the step.
     *
     * @return true if execution completed successfully, false otherwise
     */
    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The server is addressed by the containment path "/Server:" plus its name, so for a
        // server "s1" the path is "/Server:s1".
        Map<String, String> processExecutionProperties = cell.getObjectInfoWithSubLevelByName(ctx, "/Server:" + server.getName(), "errorStreamRedirect");

        if (processExecutionProperties == null) {
            ctx.logError("Server " + server + " with technical name " + server.getName() + " does not exist in cell " + cell);
            return false;
        }

        // A missing "fileName" key returns null from the map, so setJvmStdErr receives null and
        // the step still succeeds.
        server.setJvmStdErr(processExecutionProperties.get("fileName"));

        return true;
    }

}
