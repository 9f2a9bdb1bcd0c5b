package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqSPXListener;

/**
 * This class modifies an SPX Listener when an existing listener needs modification.
 */
public class ModifyWmqSPXListenerStep extends CreateWmqSPXListenerStep {

    /**
     * Instantiates a new modify wmq spx listener step.
     * 
     * @param wmqSpxListener
     *            WmqSPXListener
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqSPXListenerStep(WmqSPXListener wmqSpxListener, WmqQueueManager wmqQmanager) {
        // Adds no fields. The listener and queue manager read below are inherited.
        super(wmqSpxListener, wmqQmanager);
    }

    /**
     * Initialize {@inheritDoc}
     */
	@Override
    protected void init() {
        // PCF command: change listener
        this.mqCommand = 93;
    }

    /**
     * Gets the description. Example: Modifying the SpxListener 'spxToPub' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // The change-listener command set in init is shared with the LU62 and NetBIOS modify
        // steps.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the SpxListener \"" + wmqSpxListener.getListenerName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            // The fallback omits the listener name when the queue manager name is null.
            return "Modify SpxListener with PCF";
        }

    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The SpxListener \"" + wmqSpxListener.getListenerName() + "\" is modified on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
