package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqSenderChannel;

/**
 * Only the command code and the messages differ from the create step. The PCF parameters come from
 * the inherited implementation.
 */
public class ModifyWmqSenderChannelStep extends CreateWmqSenderChannelStep {

    /**
     * Instantiates a new modify wmq sender channel step.
     * 
     * @param wmqSenderChannel
     *            WmqSenderChannel
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqSenderChannelStep(WmqSenderChannel wmqSenderChannel, WmqQueueManager wmqQmanager) {
        // Adds no fields. The channel and queue manager read below are inherited.
        super(wmqSenderChannel, wmqQmanager);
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
     * Gets the description. Example: Modifying the SenderChannel 'state1SDRchl' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // Shares the change-channel command with the other channel modify steps.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the SenderChannel \"" + wmqSenderChannel.getChannelName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Modify SenderChannel Step";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The SenderChannel \"" + wmqSenderChannel.getChannelName() + "\" is modified on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
