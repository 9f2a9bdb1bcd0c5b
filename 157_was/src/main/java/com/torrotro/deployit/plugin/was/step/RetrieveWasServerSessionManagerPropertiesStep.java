/*
 * Reads the typed SessionManager object of one server and records whether session cookies are
 * enabled on the server object. When the lookup returns no map, the step logs the server as
 * missing from the cell and returns false.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;

import java.util.Map;

public class RetrieveWasServerSessionManagerPropertiesStep extends WasStepBase {
    private WasServer server;

    public RetrieveWasServerSessionManagerPropertiesStep(final WasServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve SessionManager properties of server " + server);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, String> sessionManagerProperties = cell.getObjectInfoWithSubLevelByType(ctx, "/Server:" + server.getName(), "SessionManager");
        if (sessionManagerProperties == null) {
            ctx.logError("Server " + server + "with technical name " + server.getName() + " does not exist in cell " + cell);
            return false;
        } else {
            // Constant-first comparison tolerates a missing key. Null or any text other than
            // "true" in any letter case gives false, for example "TRUE" gives true and "yes" gives
            // false.
            server.setEnableSessionCookies("true".equalsIgnoreCase(sessionManagerProperties.get("enableCookies")));
            return true;
        }
    }

}
