/*
 * Looks up the server's JavaProcessDef sub-object by type in the cell configuration and copies its
 * "workingDirectory" into the server. The step fails with an error log when the lookup returns
 * null.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;

import java.util.Map;

/**
 * Retrieves the JavaProcessDef attributes of a WebSphere server
 */

public class RetrieveWasServerJavaProcessPropertiesStep extends WasStepBase {

    private WasServer server;

    public RetrieveWasServerJavaProcessPropertiesStep(WasServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve JavaProcessDef properties of server " + server);
    }


    /**
     * Execute the step.
     *
     * @return true if execution completed successfully, false otherwise
     */
    @Override
    public boolean execute(StepExecutionContext ctx) {
        // The path "/Server:" plus the server name scopes the lookup, so for "s1" it is
        // "/Server:s1".
        Map<String, String> javaProcessDefProperties = cell.getObjectInfoWithSubLevelByType(ctx, "/Server:" + server.getName(), "JavaProcessDef");

        if (javaProcessDefProperties == null) {
            ctx.logError("Server " + server + " with technical name " + server.getName() + " does not exist in cell " + cell);
            return false;
        }

        // A missing "workingDirectory" key stores null as the working directory and does not fail
        // the step.
        server.setWorkingDir(javaProcessDefProperties.get("workingDirectory"));

        return true;
    }

}
