/*
 * Reuses the server channel creation step to modify an existing channel: the constructor arguments
 * and the PCF parameters are inherited unchanged, and only the command code and the user-facing
 * texts differ.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqServerChannel;

public class ModifyWmqServerChannelStep extends CreateWmqServerChannelStep {

    public ModifyWmqServerChannelStep(WmqServerChannel wmqServerChannel, WmqQueueManager wmqQmanager) {
        super(wmqServerChannel, wmqQmanager);
    }

    @Override
    protected void init() {
        // Overrides the parent's init without calling it, so this assignment replaces whatever
        // code the parent's init would set.
        mqCommand = 21;
    }

    @Override
    public String getDescription() {
        // A missing queue manager name gives a fixed label instead of the text null.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the ServerChannel \"" + wmqServerChannel.getChannelName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Modify ServerChannel Step";
        }
    }

	@Override
	protected String getSuccessMessage() {		
		 return "The ServerChannel \"" + wmqServerChannel.getChannelName() +"\" is modified on QueueManager \"" + wmqQmanager.getQueueManagerName() +"\"";

	}
    
    
}
