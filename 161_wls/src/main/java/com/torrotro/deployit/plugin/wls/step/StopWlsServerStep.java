/*
 * Stops one WebLogic server by running the bundled stop-server WLST script in the server's domain,
 * with the server name as its argument.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsServer;

public class StopWlsServerStep extends SimpleWlstExecutingStep {

    private static final String STOP_WEBLOGIC_SERVER_SCRIPT_NAME = "com/torrotro/deployit/plugin/wls/step/stop-server.py";

    public StopWlsServerStep(WlsServer server) {
        super("Stop WebLogic server" + server, server.getDomain(), STOP_WEBLOGIC_SERVER_SCRIPT_NAME, asArguments(server.getName()));
    }
}
