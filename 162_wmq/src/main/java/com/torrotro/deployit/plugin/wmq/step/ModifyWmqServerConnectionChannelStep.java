/*
 * Modifies an existing server connection channel by reusing CreateWmqServerConnectionChannelStep:
 * the constructor and the PCF parameters are inherited, and only the command code and the two
 * messages are replaced.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqServerConnectionChannel;

public class ModifyWmqServerConnectionChannelStep extends
		CreateWmqServerConnectionChannelStep {

	public ModifyWmqServerConnectionChannelStep(
			WmqServerConnectionChannel wmqServerConnectionChannel,
			WmqQueueManager wmqQmanager) {
		super(wmqServerConnectionChannel, wmqQmanager);
	}

	@Override
	protected void init() {
		// super.init() is not called, so only this command code is set by init.
		mqCommand = 21;
	}

	@Override
	public String getDescription() {
		if (wmqQmanager.getQueueManagerName() != null) {
			return "Modifying the ServerConnectionChannel \""
					+ wmqServerConnectionChannel.getChannelName()
					+ "\" on QueueManager \""
					+ wmqQmanager.getQueueManagerName() + "\"";
		} else {
			return "Modify ServerConnectionChannel Step";
		}
	}

	@Override
	protected String getSuccessMessage() {
		// This message has no null check, so a missing queue manager name appears as the text
		// null.
		return "The ServerConnectionChannel \"" + wmqServerConnectionChannel.getChannelName()
				+ "\" is modified on QueueManager \""
				+ wmqQmanager.getQueueManagerName() + "\"";

	}

}
