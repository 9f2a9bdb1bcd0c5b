package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqRequesterChannel;

/**
 * Only the command code and the messages differ from the create step. The PCF parameters come from
 * the inherited implementation.
 */
public class ModifyWmqRequesterChannelStep extends CreateWmqRequesterChannelStep {

    /**
     * Instantiates a new modify wmq requester channel step.
     * 
     * @param wmqRequesterChannel
     *            WmqRequesterChannel
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqRequesterChannelStep(WmqRequesterChannel wmqRequesterChannel, WmqQueueManager wmqQmanager) {
        // Adds no fields. The channel and queue manager read below are inherited.
        super(wmqRequesterChannel, wmqQmanager);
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
     * Gets the description. Example: Modifying the RequesterChannel 'state1RQSTRchl' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // Shares the change-channel command with the other channel modify steps.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the RequesterChannel \"" + wmqRequesterChannel.getChannelName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Modify RequesterChannel Step";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The RequesterChannel \"" + wmqRequesterChannel.getChannelName() + "\" is modified on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
