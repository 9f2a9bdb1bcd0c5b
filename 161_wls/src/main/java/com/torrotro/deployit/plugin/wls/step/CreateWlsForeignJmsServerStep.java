/*
 * Creates a foreign JMS server within a JMS module by running a WLST script on the domain.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsForeignJmsServer;

public class CreateWlsForeignJmsServerStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/create-foreign-jms-server.py";

    public CreateWlsForeignJmsServerStep(final WlsDomain domain, final String jmsModuleName, final WlsForeignJmsServer foreignJmsServer) { 
        // The four arguments go in this order: module name, server name, initial context factory
        // and connection URL.
        super(
                "Create foreign JMS server " + foreignJmsServer + " in JMS module " + jmsModuleName + " on domain " + domain,
                domain,
                SCRIPT_RESOURCE_PATH,
                asArguments(
                        jmsModuleName,
                        foreignJmsServer.getName(),
                        foreignJmsServer.getInitContextFactory(),
                        foreignJmsServer.getConnectionURL()));
    }
}
