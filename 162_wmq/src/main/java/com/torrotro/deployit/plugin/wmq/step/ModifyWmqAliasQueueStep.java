package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqAliasQueue;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * Reuses the create step's constructor and inherited PCF parameters. Only the command code and the
 * messages change.
 */
public class ModifyWmqAliasQueueStep extends CreateWmqAliasQueueStep{

    /**
     * Instantiates a new modify wmq alias queue step by using the WmqAliasQueue and CI for modifying the Queue
     * 
     * @param wmqAliasQueue
     *            WmqAliasQueue
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqAliasQueueStep(WmqAliasQueue wmqAliasQueue, WmqQueueManager wmqQmanager) {
    	// Adds no fields. The alias queue and queue manager read below are inherited.
    	super(wmqAliasQueue, wmqQmanager);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected void init() {
        // PCF command: change queue
        this.mqCommand = 8;
    }
	
    /**
     * Gets the description. Example: Modifying the AliasQueue 'a10' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // A null queue manager name gives a generic text that leaves out the queue name.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the AliasQueue \"" + wmqAliasQueue.getQueueName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Modify AliasQueue with PCF";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The AliasQueue \"" + wmqAliasQueue.getQueueName() + "\" is modified on QueueManager\"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
