/*
 * Creates a WebLogic server in the server's own domain by running the create-server script through
 * SimpleWlstExecutingStep.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsServer;

public class CreateWlsServerStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/create-server.py";

    public CreateWlsServerStep(WlsServer server) {
        // Arguments go in the order name, port, host address; an int port such as 7001 becomes the
        // text "7001".
        super("Create server " + server + " in domain " + server.getDomain() + " on host " + server.getHost(),
                server.getDomain(), CreateWlsServerStep.SCRIPT_RESOURCE_PATH,
                asArguments(server.getName(), String.valueOf(server.getPort()), server.getHost().getAddress()));
    }
}
