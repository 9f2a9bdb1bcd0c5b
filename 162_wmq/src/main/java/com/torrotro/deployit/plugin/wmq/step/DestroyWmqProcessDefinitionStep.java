package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqProcessDefinition;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * Deletes one process definition, identified only by its process name.
 */
public class DestroyWmqProcessDefinitionStep extends BaseWmqStep {

    /**
     * Read by the PCF parameter and by both messages, so it must be non-null before any of them
     * run.
     */
    private WmqProcessDefinition wmqProcessDefinition;

    /**
	 * Instantiates a new DestroyWmqProcessDefinitionStep by using the processDefinition name for deleting the ProcessDefinition
	 * 
	 * @param wmqProcessDefinition
	 *            ProcessDefinition to be used for destroying the processDefinition
	 * @param wmqQmanager
	 *            WmqQueueManager
	 */
    public DestroyWmqProcessDefinitionStep(WmqProcessDefinition wmqProcessDefinition, WmqQueueManager wmqQmanager) {
        this.wmqProcessDefinition = wmqProcessDefinition;
        // Fills the inherited queue manager field that getDescription and getSuccessMessage read.
        this.wmqQmanager = wmqQmanager;
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected void init() {
        // PCF command: delete process definition
        this.mqCommand = 6;
    }

    /**
     * Sets the parameters {@inheritDoc}
     */
	@Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        // process name parameter
        pcfCmd.addParameter(2012, wmqProcessDefinition.getProcessName());
    }

    /**
     * Gets the description. Example: deleting ProcessDefinition 'ProcessDefinition1' from QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // A null queue manager name switches to a generic text that also omits the process name.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Deleting ProcessDefinition \"" + wmqProcessDefinition.getProcessName() + "\" from QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Deleting ProcessDefinition with PCF";
        }

    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // Unlike getDescription, this has no null check, so a null queue manager name prints as
        // null.
        return "The ProcessDefinition \"" + wmqProcessDefinition.getProcessName() + "\" is deleted from QueueManager \""
                + wmqQmanager.getQueueManagerName() + "\"";
    }

}
