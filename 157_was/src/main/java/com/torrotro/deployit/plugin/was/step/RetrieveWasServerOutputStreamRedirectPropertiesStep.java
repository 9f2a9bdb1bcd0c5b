/*
 * Reads one server's outputStreamRedirect settings from the cell configuration and stores the
 * redirect file name on the server object as its JVM standard-output location. The lookup is keyed
 * by the server's name under its Server path. An absent result is reported as the server missing
 * from the cell, and the step fails.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;

import java.util.Map;

public class RetrieveWasServerOutputStreamRedirectPropertiesStep extends WasStepBase {
    private WasServer server;

    public RetrieveWasServerOutputStreamRedirectPropertiesStep(final WasServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve outputStreamRedirect properties of server " + server);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, String> processExecutionProperties = cell.getObjectInfoWithSubLevelByName(ctx, "/Server:" + server.getName(), "outputStreamRedirect");
        // A null map is the only failure case here. An empty map still counts as success.
        if (processExecutionProperties == null) {
            ctx.logError("Server " + server + "with technical name " + server.getName() + " does not exist in cell " + cell);
            return false;
        } else {
            // If the map has no fileName entry, Map.get yields null and the server's stdout
            // property is overwritten with null.
            server.setJvmStdOut(processExecutionProperties.get("fileName"));
            return true;
        }
    }
}
