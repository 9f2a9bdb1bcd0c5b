package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqNamelist;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * Only the command code and the messages differ from the create step. The PCF parameters come from
 * the inherited implementation.
 */
public class ModifyWmqNamelistStep extends CreateWmqNamelistStep {

    /**
     * Initialize {@inheritDoc}
     */
	@Override
    protected void init() {
        // PCF command: change namelist
        this.mqCommand = 32;
    }

    /**
     * Instantiates a new modify wmq namelist step.
     * 
     * @param wmqNamelist
     *            WmqNamelist
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqNamelistStep(WmqNamelist wmqNamelist, WmqQueueManager wmqQmanager) {
        // Adds no fields. The namelist and queue manager read below are inherited.
        super(wmqNamelist, wmqQmanager);
    }

    /**
     * Gets the description. Example: Modifying the Namelist 'namqueue' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // A null queue manager name gives a generic text that leaves out the namelist name.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the Namelist \"" + wmqNamelist.getNameListName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Modify Namelist with PCF";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The Namelist \"" + wmqNamelist.getNameListName() + "\" is modified on QueueManager\"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
