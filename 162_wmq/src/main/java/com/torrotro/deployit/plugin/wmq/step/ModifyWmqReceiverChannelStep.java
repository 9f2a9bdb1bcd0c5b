package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqReceiverChannel;

/**
 * Only the command code and the messages differ from the create step. The PCF parameters come from
 * the inherited implementation.
 */
public class ModifyWmqReceiverChannelStep extends CreateWmqReceiverChannelStep {

    /**
     * Instantiates a new modify wmq receiver channel step.
     * 
     * @param wmqReceiverChannel
     *            WmqReceiverChannel
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqReceiverChannelStep(WmqReceiverChannel wmqReceiverChannel, WmqQueueManager wmqQmanager) {
        // Adds no fields. The channel and queue manager read below are inherited.
        super(wmqReceiverChannel, wmqQmanager);
    }

    /**
     * Initialize {@inheritDoc}
     */
	@Override
    protected void init() {
        // PCF command: change channel
        this.mqCommand = 21;
    }

    /**
     * Gets the description. Example: Modifying the ReceiverChannel 'state1RCVchl' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // Shares the change-channel command with the other channel modify steps.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the ReceiverChannel \"" + wmqReceiverChannel.getChannelName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Modify ReceiverChannel Step";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The ReceiverChannel \"" + wmqReceiverChannel.getChannelName() + "\" is modified on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
