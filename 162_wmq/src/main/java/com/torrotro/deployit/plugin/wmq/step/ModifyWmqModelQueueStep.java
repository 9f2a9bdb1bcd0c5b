package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqModelQueue;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * Only the command code and the messages differ from the create step. The PCF parameters come from
 * the inherited implementation.
 */
public class ModifyWmqModelQueueStep extends CreateWmqModelQueueStep {

    /**
     * Initialize {@inheritDoc}
     */
	@Override
    protected void init() {
        // PCF command: change queue
        this.mqCommand = 8;
    }

    /**
     * Instantiates a new modify wmq model queue step by using the WmqModelQueue and CI for modifying the queue.
     * 
     * @param wmqModelQueue
     *            WmqModelQueue
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqModelQueueStep(WmqModelQueue wmqModelQueue, WmqQueueManager wmqQmanager) {
        // Adds no fields. The model queue and queue manager read below are inherited.
        super(wmqModelQueue, wmqQmanager);
    }

    /**
     * Gets the description. Example: Modifying the Modelqueue 'MQQUEUE2' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // A null queue manager name gives a generic text that leaves out the queue name.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the Modelqueue \"" + wmqModelQueue.getQueueName() + "\"  on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Modify Modelqueue with PCF";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The Modelqueue \"" + wmqModelQueue.getQueueName() + "\" is modified on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }

}
