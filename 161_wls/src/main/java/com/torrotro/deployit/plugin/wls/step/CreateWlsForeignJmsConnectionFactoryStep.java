/*
 * Creates a foreign JMS connection factory inside a foreign JMS server of a JMS module by running
 * a WLST script on the domain.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsForeignJmsConnectionFactory;

public class CreateWlsForeignJmsConnectionFactoryStep extends SimpleWlstExecutingStep {

	public static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/create-foreign-jms-connection-factory.py";

	public CreateWlsForeignJmsConnectionFactoryStep(final WlsDomain domain, final String jmsModuleName, final WlsForeignJmsConnectionFactory foreignJMSConnectionFactory) {
		// The script receives, in this order: module name, foreign server name, factory name,
		// local JNDI name and remote JNDI name. The foreign server must be non-null, because its
		// name is read here.
		super(
				"Create foreign JMS connection factory " + foreignJMSConnectionFactory + " on foreign JMS server " + foreignJMSConnectionFactory.getForeignJmsServer() + " in JMS module + " + jmsModuleName + " on domain " + domain,
				domain,
				SCRIPT_RESOURCE_PATH,
				asArguments(
						jmsModuleName,
						foreignJMSConnectionFactory.getForeignJmsServer().getName(),
						foreignJMSConnectionFactory.getName(),
						foreignJMSConnectionFactory.getLocalJndiName(),
						foreignJMSConnectionFactory.getRemoteJndiName()));
	}
}
