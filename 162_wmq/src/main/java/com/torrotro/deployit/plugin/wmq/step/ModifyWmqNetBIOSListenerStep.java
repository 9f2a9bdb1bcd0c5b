package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqNetBIOSListener;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * This class modifies an NetBIOS Listener when an existing listener needs modification.
 */
public class ModifyWmqNetBIOSListenerStep extends CreateWmqNetBIOSListenerStep {

    /**
     * Instantiates a new modify wmq net bios listener step.
     * 
     * @param wmqNetBiosListener
     *            WmqNetBIOSListener
     * @param wmqQManager
     *            WmqQueueManager
     */
    public ModifyWmqNetBIOSListenerStep(WmqNetBIOSListener wmqNetBiosListener, WmqQueueManager wmqQManager) {
        // Adds no fields. The listener and queue manager read below are inherited.
        super(wmqNetBiosListener, wmqQManager);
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
     * Gets the description. Example: Modifying the NetBiosListener PUB on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // The change-listener command set in init is the same one the LU62 and SPX modify steps
        // use.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the NetBiosListener \"" + wmqNetBiosListener.getListenerName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            // The fallback omits the listener name when the queue manager name is null.
            return "Modify NetBiosListener with PCF";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The NetBiosListener \"" + wmqNetBiosListener.getListenerName() + "\" is modified on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
