/*
 * Starts one WebLogic server by running the bundled start-server WLST script in the server's
 * domain, with the server name as its only argument.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsServer;

public class StartWlsServerStep extends SimpleWlstExecutingStep {

    private static final String START_WEBLOGIC_SERVER_SCRIPT_NAME = "com/torrotro/deployit/plugin/wls/step/start-server.py";

    public StartWlsServerStep(WlsServer server) {
        super("Start WebLogic server " + server, server.getDomain(), START_WEBLOGIC_SERVER_SCRIPT_NAME, asArguments(server.getName()));
    }
}
