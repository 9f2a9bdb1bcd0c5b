package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqNamelist;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * Deletes one namelist, identified only by its name. No other attributes are sent with the
 * command.
 */
public class DestroyWmqNamelistStep extends BaseWmqStep {

    /**
     * Read by the PCF parameter and by both messages, so it must be non-null before any of them
     * run.
     */
    private WmqNamelist wmqNameList;

    /**
	 * Instantiates a new DestroyWmqNamelistStep by using the namelist name for deleting the namelist
	 * 
	 * @param wmqNameList
	 *            Namelist
	 * @param wmqQmanager
	 *            WmqQueueManager
	 */
    public DestroyWmqNamelistStep(WmqNamelist wmqNameList, WmqQueueManager wmqQmanager) {
        this.wmqNameList = wmqNameList;
        // Fills the inherited queue manager field that getDescription and getSuccessMessage read.
        this.wmqQmanager = wmqQmanager;
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected void init() {
        // PCF command: delete namelist
        this.mqCommand = 35;
    }

    /**
     * Sets the parameters {@inheritDoc}
     */
	@Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        // namelist name parameter
        pcfCmd.addParameter(2010, wmqNameList.getNameListName());
    }

    /**
     * Gets the description. Example: deleting NameList 'nq1' from QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // Without a queue manager name, the fallback text leaves out the namelist name too.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Deleting Namelist \"" + wmqNameList.getNameListName() + "\" from QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Deleting Namelist with PCF";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check here, so a null queue manager name prints as the text null.
        return "The Namelist \"" + wmqNameList.getNameListName() + "\" is deleted from QueueManager\"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
