/*
 * Removes a foreign JMS destination from a JMS module by running the
 * destroy-foreign-jms-destination script, taking the foreign server from the destination.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsForeignJmsDestination;

public class DestroyWlsForeignJmsDestinationStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/destroy-foreign-jms-destination.py";

    public DestroyWlsForeignJmsDestinationStep(WlsDomain domain,
                                               String jmsModuleName,
                                               WlsForeignJmsDestination foreignJmsDestination) {
        // Arguments are ordered module name, foreign server name, destination name; a destination
        // without a foreign server fails here with NullPointerException.
        super("Destroy Foreign JMS destination " + foreignJmsDestination + " on foreign JMS server " +
                foreignJmsDestination.getForeignJmsServer() + " in JMS module " + jmsModuleName + " on domain " + domain,
                domain,
                SCRIPT_RESOURCE_PATH,
                asArguments(jmsModuleName,
                        foreignJmsDestination.getForeignJmsServer().getName(),
                        foreignJmsDestination.getName()));

    }
}
