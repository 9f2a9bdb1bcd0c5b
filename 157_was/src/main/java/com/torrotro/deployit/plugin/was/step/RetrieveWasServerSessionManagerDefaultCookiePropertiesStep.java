/*
 * Fetches the SessionManager object named defaultCookieSettings beneath one server and copies its
 * cookie domain, name and path onto the server object in one pass. A null lookup result fails the
 * step with an error naming the server and cell. Any other result succeeds, even when the map
 * lacks some of the keys.
 */
package com.torrotro.deployit.plugin.was.step;

import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.was.ci.WasServer;

import java.util.Map;

public class RetrieveWasServerSessionManagerDefaultCookiePropertiesStep extends WasStepBase {
    private WasServer server;

    public RetrieveWasServerSessionManagerDefaultCookiePropertiesStep(final WasServer server) {
        super(server.getCell());
        this.server = server;
        setDescription("Retrieve SessionManager/defaultCookieSettings properties of server " + server);
    }

    @Override
    public boolean execute(StepExecutionContext ctx) {
        Map<String, String> sessionManagerDefaultCookieProperties = cell.getObjectInfoWithSubLevelByTypeAndName(ctx, "/Server:" + server.getName(), "SessionManager", "defaultCookieSettings");
        if (sessionManagerDefaultCookieProperties == null) {
            ctx.logError("Server " + server + "with technical name " + server.getName() + " does not exist in cell " + cell);
            return false;
        } else {
            // The three setters read independent keys of the same map. Each absent key sets that
            // property to null while the others still get their values.
            server.setCookieDomain(sessionManagerDefaultCookieProperties.get("domain"));
            server.setCookieName(sessionManagerDefaultCookieProperties.get("name"));
            server.setCookiePath(sessionManagerDefaultCookieProperties.get("path"));
            return true;
        }
    }

}
