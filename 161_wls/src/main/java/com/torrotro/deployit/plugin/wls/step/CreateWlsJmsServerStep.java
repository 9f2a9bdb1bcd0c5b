/*
 * Creates a JMS server with its filestore on the WebLogic domain, targeted at one server, by
 * running a WLST script.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsJmsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;

public class CreateWlsJmsServerStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/create-jms-server.py";

    public CreateWlsJmsServerStep(final WlsServer server, final WlsJmsServer jmsServer) {
        // The server's target object name comes first, followed by the JMS server name, the
        // filestore name and the filestore path.
        super("Create JMS server " + jmsServer + " on domain " + server.getDomain() + " targeted at " + server,
                server.getDomain(),
                SCRIPT_RESOURCE_PATH,
                asArguments(
                        server.getTargetObjectName(),
                        jmsServer.getName(),
                        jmsServer.getFileStoreName(),
                        jmsServer.getFileStorePath()));
    }
}
