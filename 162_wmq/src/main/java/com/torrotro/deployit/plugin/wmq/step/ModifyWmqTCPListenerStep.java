/*
 * Modifies an existing TCP listener by reusing CreateWmqTCPListenerStep, whose constructor and PCF
 * parameters are inherited; only the command code and the two messages differ.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqTCPListener;

public class ModifyWmqTCPListenerStep extends CreateWmqTCPListenerStep {

    public ModifyWmqTCPListenerStep(WmqTCPListener wmqListener, WmqQueueManager wmqQmanager) {
        super(wmqListener, wmqQmanager);
    }

    @Override
    protected void init() {
        // The parent's init is overridden without a super call, so only this assignment runs.
        mqCommand = 93;
    }

    @Override
    public String getDescription() {
        // Falls back to a fixed label when the queue manager name is null.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the TcpListener \"" + wmqListener.getListenerName()
                    + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() +"\"";
        } else {
            return "Modify TcpListener with PCF";
        }
    }

	@Override
	protected String getSuccessMessage() {
		return "The TcpListener \"" + wmqListener.getListenerName()
				+ "\" is modified on QueueManager \""
				+ wmqQmanager.getQueueManagerName() + "\"";
	}

}
