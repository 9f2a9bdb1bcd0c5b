/*
 * Creates a uniform distributed queue in a JMS module by running a WLST script on the domain.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsUniformDistributedQueue;
import com.torrotro.deployit.plugin.wls.mapper.JmsMapperUtils;

public class CreateWlsJmsUniformDistributedQueueStep extends SimpleWlstExecutingStep {
    private static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/create-jms-uniform-distributed-queue.py";

    public CreateWlsJmsUniformDistributedQueueStep(final WlsDomain domain, final WlsJmsUniformDistributedQueue distributedQueue, final String jmsModuleName) {
        // The subdeployment name is derived by JmsMapperUtils from the module name and the queue's
        // JMS servers. The script receives, in order, the module name, subdeployment name, queue
        // name and JNDI name.
        super(
        		"Create JMS Uniform Distributed Queue " + distributedQueue + " in domain " + domain,
                domain,
                SCRIPT_RESOURCE_PATH,
                asArguments(
                		jmsModuleName,
                		JmsMapperUtils.getSubdeploymentName(jmsModuleName, distributedQueue.getJmsServers()),
                		distributedQueue.getName(),
                		distributedQueue.getJndiName()));
    }
}
