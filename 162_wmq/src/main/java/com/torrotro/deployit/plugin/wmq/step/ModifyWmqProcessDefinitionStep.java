package com.torrotro.deployit.plugin.wmq.step;

import com.torrotro.deployit.plugin.wmq.ci.WmqProcessDefinition;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * This class modifies a ProcessDefinition when an existing ProcessDefinition needs modification.
 */
public class ModifyWmqProcessDefinitionStep extends CreateWmqProcessDefinitionStep {

    /**
     * Initialize {@inheritDoc}
     */
	@Override
    protected void init() {
        // PCF command: change process definition
        this.mqCommand = 3;
    }

    /**
     * Instantiates a new modify wmq process definition step.
     * 
     * @param wmqProcessDefinition
     *            WmqProcessDefinition
     * @param wmqQmanager
     *            WmqQueueManager
     */
    public ModifyWmqProcessDefinitionStep(WmqProcessDefinition wmqProcessDefinition, WmqQueueManager wmqQmanager) {
        // Adds no fields. The process definition and queue manager read below are inherited.
        super(wmqProcessDefinition, wmqQmanager);
    }

    /**
     * Gets the description. Example: Modifying the ProcessDefinition 'ProcessDefinition1' on QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // A null queue manager name gives a generic text that leaves out the process name.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the ProcessDefinition \"" + wmqProcessDefinition.getProcessName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Modify ProcessDefinition with PCF";
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null, unlike in
        // getDescription.
        return "The ProcessDefinition \"" + wmqProcessDefinition.getProcessName() + "\" is modified on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
