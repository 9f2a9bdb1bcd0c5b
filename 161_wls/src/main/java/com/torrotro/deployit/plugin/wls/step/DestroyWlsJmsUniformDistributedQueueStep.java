/*
 * Removes a JMS uniform distributed queue from a JMS module by running its destroy script.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsUniformDistributedQueue;

public class DestroyWlsJmsUniformDistributedQueueStep extends SimpleWlstExecutingStep {

    private static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/destroy-jms-uniform-distributed-queue.py";

    /**
     * Parameters take the queue before the module name, yet the script receives the module name
     * first, then the queue name; the description leaves out the module.
     */
    public DestroyWlsJmsUniformDistributedQueueStep(WlsDomain domain, 
            WlsJmsUniformDistributedQueue distributedQueue, String jmsModuleName) {
        super("Destroy JMS Uniform Distributed Queue " + distributedQueue + " in domain " + domain, domain, SCRIPT_RESOURCE_PATH,
                asArguments(jmsModuleName, distributedQueue.getName()));
    }
}
