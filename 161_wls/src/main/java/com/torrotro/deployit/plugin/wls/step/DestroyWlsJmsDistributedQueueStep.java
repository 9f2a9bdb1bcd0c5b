/*
 * Removes a JMS distributed queue from a JMS module by running the destroy-jms-distributed-queue
 * script.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsDistributedQueue;

public class DestroyWlsJmsDistributedQueueStep extends SimpleWlstExecutingStep {

    private static final String SCRIPT_RESOURCE_PATH = "com/torrotro/deployit/plugin/wls/step/destroy-jms-distributed-queue.py";

    public DestroyWlsJmsDistributedQueueStep(WlsDomain domain, String jmsModuleName,
            WlsJmsDistributedQueue queue) {
        // The script gets two arguments, module name then queue name; the module name also appears
        // in the description.
        super("Destroy JMS Distributed Queue " + queue + " of module " + jmsModuleName + " in domain " + domain, domain, SCRIPT_RESOURCE_PATH,
                asArguments(jmsModuleName, queue.getName()));
    }
}
