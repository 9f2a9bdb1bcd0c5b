/*
 * Removes a JMS connection factory from a JMS module by running the destroy-jms-connection-factory
 * script.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsConnectionFactory;

public class DestroyWlsJmsConnectionFactoryStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/destroy-jms-connection-factory.py";

    /**
     * The constructor takes the factory before the module name, but the script receives the module
     * name first, then the factory name.
     */
    public DestroyWlsJmsConnectionFactoryStep(WlsDomain domain,
                                              WlsJmsConnectionFactory connectionFactory, String jmsModuleName) {
        super("Destroy connection factory " + connectionFactory + " in domain " + domain, domain, SCRIPT_RESOURCE_PATH,
                asArguments(jmsModuleName, connectionFactory.getName()));
    }
}
