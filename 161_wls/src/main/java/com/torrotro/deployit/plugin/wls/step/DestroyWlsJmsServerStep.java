/*
 * Removes a JMS server from a domain by running the destroy-jms-server script.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsServer;

public class DestroyWlsJmsServerStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/destroy-jms-server.py";

    public DestroyWlsJmsServerStep(WlsDomain domain, WlsJmsServer jmsServer) {
        // Besides the server name, the server's file store name is passed as the second argument.
        super("Destroy JMS Server " + jmsServer + " on domain " + domain, domain, SCRIPT_RESOURCE_PATH,
                asArguments(jmsServer.getName(), jmsServer.getFileStoreName()));
    }
}
