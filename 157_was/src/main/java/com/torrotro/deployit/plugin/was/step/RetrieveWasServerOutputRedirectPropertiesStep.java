/*
 * Looks up the server's OutputRedirect sub-object by type in the cell configuration, copies its
 * stdout and stderr file names onto the server, and fails with an error log when the lookup
 * returns null.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;

import java.util.Map;

/**
 * Retrieves the Output Redirect attributes of a WebSphere server
 */

public class RetrieveWasServerOutputRedirectPropertiesStep
        extends WasStepBase {

    private WasServer server;

    public RetrieveWasServerOutputRedirectPropertiesStep(WasServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve OutputRedirect properties of server " + server);
    }

    /**
     * Execute the step.
     *
     * @return true if execution completed successfully, false otherwise
     */
    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The lookup is scoped by the path "/Server:" plus the server name, for example
        // "/Server:s1".
        Map<String, String> processExecutionProperties = cell.getObjectInfoWithSubLevelByType(ctx, "/Server:" + server.getName(), "OutputRedirect");

        if (processExecutionProperties == null) {
            ctx.logError("Server " + server + " with technical name " + server.getName() + " does not exist in cell " + cell);
            return false;
        }

        // A missing key stores null for that stream, and the step still returns true.
        server.setStdOut(processExecutionProperties.get("stdoutFilename"));
        server.setStdErr(processExecutionProperties.get("stderrFilename"));

        return true;
    }

}
