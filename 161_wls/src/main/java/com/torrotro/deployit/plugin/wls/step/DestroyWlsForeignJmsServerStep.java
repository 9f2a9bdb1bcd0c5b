/*
 * Removes a foreign JMS server from a JMS module by running the destroy-foreign-jms-server script.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsForeignJmsServer;

public class DestroyWlsForeignJmsServerStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/destroy-foreign-jms-server.py";

    public DestroyWlsForeignJmsServerStep(WlsDomain domain,
                                          String jmsModuleName,
                                          WlsForeignJmsServer foreignJmsServer) {
        // Only the module name and the foreign server's name reach the script, in that order; the
        // domain goes to the superclass.
        super("Destroy Foreign JMS server " + foreignJmsServer + " in JMS module " + jmsModuleName + " on domain " + domain,
                domain,
                SCRIPT_RESOURCE_PATH,
                asArguments(jmsModuleName, foreignJmsServer.getName()));

    }
}
