/*
 * Removes a JMS queue from a JMS module by running the destroy-jms-queue script, whose path is
 * held in the STRING constant.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsQueue;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;

public class DestroyWlsJmsQueueStep extends SimpleWlstExecutingStep {

    public static final String STRING = "com/torrotro/deployit/plugin/wls/step/destroy-jms-queue.py";

    public DestroyWlsJmsQueueStep(WlsDomain domain, String jmsModuleName, 
            WlsJmsQueue queue, WlsServer targetServer) {
        // Four arguments in order: the module name, the queue name, the queue's own JMS server
        // name and the given target server's name.
        super("Destroy JMS Queue " + queue + " of module " + jmsModuleName + " in domain " + domain, domain, STRING,
                asArguments(jmsModuleName, queue.getName(), queue.getJmsServer().getName(), targetServer.getName()));
    }
}
