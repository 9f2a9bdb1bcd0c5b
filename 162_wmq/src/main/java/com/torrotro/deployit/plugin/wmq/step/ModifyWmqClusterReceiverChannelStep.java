package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqClusterReceiverChannel;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * Only the command code and the messages differ from the create step. The PCF parameters come from
 * the inherited implementation.
 */
public class ModifyWmqClusterReceiverChannelStep extends CreateWmqClusterReceiverChannelStep {

    /**
     * Instantiates a new modify wmq cluster receiver channel step.
     * 
     * @param wmqClusterReceiverChannel
     *            WmqClusterReceiverChannel
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqClusterReceiverChannelStep(WmqClusterReceiverChannel wmqClusterReceiverChannel, WmqQueueManager wmqQmanager) {
        // Adds no fields. The channel and queue manager read below are inherited.
        super(wmqClusterReceiverChannel, wmqQmanager);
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
     * Gets the description. Example: Modifying the ClusterReceiverChannel 'clusrcvr' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // Sender, receiver, requester and cluster channel modify steps all use this same
        // change-channel command.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the ClusterReceiverChannel \"" + wmqClusterReceiverChannel.getChannelName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            // This fallback says "Step" rather than "with PCF" and omits the channel name.
            return "Modify ClusterReceiverChannel Step";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The ClusterReceiverChannel \"" + wmqClusterReceiverChannel.getChannelName() + "\" is modified on QueueManager\"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
