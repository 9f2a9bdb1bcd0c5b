/*
 * Creates a JMS connection factory in a JMS module through a WLST script on the domain.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsConnectionFactory;

public class CreateWlsJmsConnectionFactoryStep extends SimpleWlstExecutingStep {

    public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/create-jms-connection-factory.py";

    public CreateWlsJmsConnectionFactoryStep(final WlsDomain domain, final WlsJmsConnectionFactory connectionFactory, final String jmsModuleName) {
        // Unlike the other JMS steps, this one passes the module name last, after the factory name
        // and its JNDI name.
        super(
                "Create JMS connection factory " + connectionFactory + " in domain " + domain,
                domain,
                SCRIPT_RESOURCE_PATH,
                asArguments(
                        connectionFactory.getName(),
                        connectionFactory.getJndiName(),
                        jmsModuleName));
    }
}
