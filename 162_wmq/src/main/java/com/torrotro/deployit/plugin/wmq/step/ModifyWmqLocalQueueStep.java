package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqLocalQueue;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * Only the command code and the messages differ from the create step. The PCF parameters come from
 * the inherited implementation.
 */
public class ModifyWmqLocalQueueStep extends CreateWmqLocalQueueStep {

    /**
     * Initialize {@inheritDoc}
     */
    @Override
    protected void init() {
        // PCF command: change queue
        this.mqCommand = 8;
    }

    /**
     * Instantiates a new modify wmq local queue step by using the WmqLocalQueue and CI for modifying the queue.
     * 
     * @param wmqLocalQueue
     *            WmqLocalQueue
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqLocalQueueStep(WmqLocalQueue wmqLocalQueue, WmqQueueManager wmqQmanager) {
        // Adds no fields. The local queue and queue manager read below are inherited.
        super(wmqLocalQueue, wmqQmanager);
    }

    /**
     * Gets the description. Example: Modifying the Localqueue MQQUEUE' on QueueManager %s {@inheritDoc}
     */
    @Override
    public String getDescription() {
        // The alias, local, model and remote queue modify steps all share the change-queue
        // command.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the Localqueue \"" + wmqLocalQueue.getQueueName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Modify Localqueue with PCF";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The Localqueue \"" + wmqLocalQueue.getQueueName() + "\" is modified on QueueManager\"" + wmqQmanager.getQueueManagerName() + "\"";
    }

}
