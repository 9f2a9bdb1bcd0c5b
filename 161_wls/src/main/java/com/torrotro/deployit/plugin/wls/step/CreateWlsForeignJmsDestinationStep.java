/*
 * Creates a foreign JMS destination under a foreign JMS server in a JMS module through a WLST
 * script run on the domain.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsForeignJmsDestination;

public class CreateWlsForeignJmsDestinationStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/create-foreign-jms-destination.py";

    public CreateWlsForeignJmsDestinationStep(final WlsDomain domain, final String jmsModuleName, final WlsForeignJmsDestination foreignJmsDestination) { 
        // The arguments go in this order: module name, foreign server name, destination name,
        // local JNDI name, remote JNDI name. This matches the connection factory step, so both can
        // share the same script conventions.
        super(
                "Create foreign JMS destination " + foreignJmsDestination + " on foreign JMS Sserver " + foreignJmsDestination.getForeignJmsServer() + " in JMS module + " + jmsModuleName + " on domain " + domain,
                domain,
                SCRIPT_RESOURCE_PATH,
                asArguments(
                        jmsModuleName,
                        foreignJmsDestination.getForeignJmsServer().getName(),
                        foreignJmsDestination.getName(),
                        foreignJmsDestination.getLocalJndiName(),
                        foreignJmsDestination.getRemoteJndiName()));
    }
}
