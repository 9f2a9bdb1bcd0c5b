/*
 * Removes a foreign JMS connection factory from a JMS module by running its destroy script. The
 * foreign JMS server is not passed in separately; it is read from the factory itself.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsForeignJmsConnectionFactory;

public class DestroyWlsForeignJmsConnectionFactoryStep extends SimpleWlstExecutingStep {

    private static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/destroy-foreign-jms-connection-factory.py";

    public DestroyWlsForeignJmsConnectionFactoryStep(WlsDomain domain,
                                                     String jmsModuleName,
                                                     WlsForeignJmsConnectionFactory foreignJMSConnectionFactory) {
        // Script arguments are the module name, the foreign server name, then the factory name; a
        // factory whose getForeignJmsServer returns null makes this constructor throw
        // NullPointerException.
        super("Destroy Foreign JMS connection factory " + foreignJMSConnectionFactory + " on foreign JMS server " +
                foreignJMSConnectionFactory.getForeignJmsServer() + " in JMS module " + jmsModuleName +
                " on domain " + domain,
                domain,
                SCRIPT_RESOURCE_PATH,
                asArguments(jmsModuleName,
                        foreignJMSConnectionFactory.getForeignJmsServer().getName(),
                        foreignJMSConnectionFactory.getName()));

    }
}
