package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqClusterSenderChannel;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * Only the command code and the messages differ from the create step. The PCF parameters come from
 * the inherited implementation.
 */
public class ModifyWmqClusterSenderChannelStep extends CreateWmqClusterSenderChannelStep {

    /**
     * Instantiates a new modify wmq cluster sender channel step.
     * 
     * @param wmqClusterSenderChannel
     *            WmqClusterSenderChannel
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqClusterSenderChannelStep(WmqClusterSenderChannel wmqClusterSenderChannel, WmqQueueManager wmqQmanager) {
        // Adds no fields. The channel and queue manager read below are inherited.
        super(wmqClusterSenderChannel, wmqQmanager);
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
     * Gets the description. Example: Modifying the ClusterSenderChannel 'qa_cluster_Channel_14ef' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // Shares the change-channel command with the other channel modify steps.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the ClusterSenderChannel \"" + wmqClusterSenderChannel.getChannelName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            // The fallback omits the channel name when the queue manager name is null.
            return "Modify WmqClusterSenderChannel Step";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The ClusterSenderChannel \"" + wmqClusterSenderChannel.getChannelName() + "\" is modified on QueueManager\"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
