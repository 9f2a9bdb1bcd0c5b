package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqRemoteQueue;

/**
 * Only the command code and the messages differ from the create step. The PCF parameters come from
 * the inherited implementation.
 */
public class ModifyWmqRemoteQueueStep extends CreateWmqRemoteQueueStep {

    /**
     * Initialize {@inheritDoc}
     */
	@Override
    protected void init() {
        // PCF command: change queue
        this.mqCommand = 8;
    }

    /**
     * Instantiates a new modify wmq remote queue step by using the WmqRemoteQueue and CI for modifying the queue
     * 
     * @param wmqRemoteQueue WmqRemoteQueue
     * @param wmqQmanager WmqQueueManager
     */
    public ModifyWmqRemoteQueueStep(WmqRemoteQueue wmqRemoteQueue, WmqQueueManager wmqQmanager) {
        // Adds no fields. The remote queue and queue manager read below are inherited.
        super(wmqRemoteQueue, wmqQmanager);
    }

    /**
     * Gets the description. Example: Modifying the RemoteQueue 'MQQUEUEstate1' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // A null queue manager name gives a generic text that leaves out the queue name.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the RemoteQueue \"" + wmqRemoteQueue.getQueueName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Modify RemoteQueue with PCF";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The RemoteQueue \"" + wmqRemoteQueue.getQueueName() + "\" is modified on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
