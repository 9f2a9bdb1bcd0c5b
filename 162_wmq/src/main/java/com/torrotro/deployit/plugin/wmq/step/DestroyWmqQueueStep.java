package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueue;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

/**
 * Class for deleting the Queue
 */
public class DestroyWmqQueueStep extends BaseWmqStep {

    /**
     * Only the queue name is read from it. Nothing else about the queue reaches the delete
     * command.
     */
    private WmqQueue wmqQueue;

    /**
	 * Instantiates a new destroy wmq queue using wmqQueue for deleting the queue
	 * 
	 * @param wmqQueue
	 *            WmqQueue
	 * @param wmqQueueManager WmqQueueManager
	 */
    public DestroyWmqQueueStep(WmqQueue wmqQueue, WmqQueueManager wmqQueueManager) {
        this.wmqQueue = wmqQueue;
        // The constructor parameter has a different name but fills the same inherited wmqQmanager
        // field.
        this.wmqQmanager = wmqQueueManager;
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected void init() {
        // PCF command: delete queue
        this.mqCommand = 12;
    }

    /**
     * Sets the parameters {@inheritDoc}
     */
	@Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        // queue name parameter
        pcfCmd.addParameter(2016, wmqQueue.getQueueName());
    }

    /**
     * Gets the description. Example: deleting Queue 'MQQUEUE2' from QueueManager %s {@inheritDoc}
     */
	@Override
    public String getDescription() {
        // A null queue manager name gives a generic text that leaves out the queue name as well.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Deleting Queue \"" + wmqQueue.getQueueName() + "\" from QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Deleting Queue with PCF";
        }

    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name is concatenated as the text null.
        return "The Queue \"" + wmqQueue.getQueueName() + "\" is deleted from QueueManager\"" + wmqQmanager.getQueueManagerName() + "\"";
    }

}
