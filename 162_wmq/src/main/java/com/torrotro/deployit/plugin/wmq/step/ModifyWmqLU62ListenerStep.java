package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqLU62Listener;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * This class modifies an LU62 Listener when an existing listener needs modification.
 */
public class ModifyWmqLU62ListenerStep extends CreateWmqLU62ListenerStep {

    /**
     * Instantiates a new modify wmq LU62 listener step.
     * 
     * @param wmqLU62Listener
     *            WmqLU62Listener
     * @param wmqQManager
     *            WmqQueueManager
     */
    public ModifyWmqLU62ListenerStep(WmqLU62Listener wmqLU62Listener, WmqQueueManager wmqQManager) {
        // Adds no fields. The listener and queue manager read below are inherited.
        super(wmqLU62Listener, wmqQManager);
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
     * Gets the description. Example: Modifying the LU6Listener 'lutoCnMQ' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // The LU62, NetBIOS and SPX modify steps all send the same change-listener command.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the LU6Listener \"" + wmqLU62Listener.getListenerName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            // A null queue manager name gives a generic text that leaves out the listener name.
            return "Modify LU6Listener  with PCF";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The LU6Listener \"" + wmqLU62Listener.getListenerName() + "\" is modified on QueueManager\"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
