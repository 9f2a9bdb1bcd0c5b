package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqSPXListener;
import com.torrotro.deployit.plugin.wmq.enums.WmqListenerControl;

/**
 * Builds the parameters of a create-listener PCF command for an SPX listener.
 */
public class CreateWmqSPXListenerStep extends BaseWmqStep {

	/** Create listener. */
	public WmqSPXListener wmqSpxListener;

	/**
	 * Instantiates a new creates the wmq spx listener step.
	 * 
	 * @param wmqSpxListener
	 *            the wmq spx listener
	 * @param wmqQmanager
	 *            the wmq qmanager
	 */
	public CreateWmqSPXListenerStep(WmqSPXListener wmqSpxListener, WmqQueueManager wmqQmanager) {
		this.wmqSpxListener = wmqSpxListener;
		this.wmqQmanager = wmqQmanager;
	}

	@Override
	protected void init() {
		// PCF command: create listener
		mqCommand = 95;
	}

	// Parameter identifiers and values are the numeric PCF/MQ constants
	@Override
	public void setPCFMessageParameters(PCFMessage pcfCmd) {
		// Listener Name
		pcfCmd.addParameter(3554, wmqSpxListener.getListenerName());
		// Transmission Protocol type as SPX
		pcfCmd.addParameter(1501, 4);
		// BackLog value
		pcfCmd.addParameter(1602, wmqSpxListener.getBacklog());
		// Socket
		pcfCmd.addParameter(1521, wmqSpxListener.getSocket());
		// Listener Description
		pcfCmd.addParameter(3555, wmqSpxListener.getDescription());
		// In Start Type of the listener set MANUAL or QUEUE_MANAGER or QMGR_START
		if (WmqListenerControl.MANUAL == wmqSpxListener.getControl()) {
			pcfCmd.addParameter(1601, 2);
		} else if (WmqListenerControl.QUEUE_MANAGER == wmqSpxListener.getControl()) {
			pcfCmd.addParameter(1601, 0);
		} else if (WmqListenerControl.QUEUE_MANAGER_START == wmqSpxListener.getControl()) {
			pcfCmd.addParameter(1601, 1);
		}
	}

	@Override
	public String getDescription() {
		if (wmqQmanager.getQueueManagerName() != null) {
			return "Creating SPXListener \"" + wmqSpxListener.getListenerName() + "\" on QueueManager \""
					+ wmqQmanager.getQueueManagerName() + "\"";
		} else {
			return "Creating SPXListener Step";
		}
	}

	@Override
	protected String getSuccessMessage() {
		// A missing queue manager name is concatenated as the text "null".
		return "The SPXListener \"" + wmqSpxListener.getListenerName() + "\" is created on QueueManager \""
				+ wmqQmanager.getQueueManagerName() + "\"";
	}

}
