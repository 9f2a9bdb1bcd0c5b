/*
 * Starts a named listener on a queue manager; the only PCF parameter sent is the listener name.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqListener;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;

public class StartWmqListenerStep extends BaseWmqStep {

    /**
     * Held by this step, while wmqQmanager is an inherited field that the constructor fills
     * directly instead of passing it to a super constructor.
     */
    private WmqListener wmqListener;

    public StartWmqListenerStep(WmqListener wmqListener, WmqQueueManager wmqQmanager) {
        this.wmqListener = wmqListener;
        this.wmqQmanager = wmqQmanager;
    }

    @Override
    protected void init() {
        mqCommand = 31;
    }

    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        pcfCmd.addParameter(3554, wmqListener.getListenerName());
    }

    @Override
    public String getDescription() {
        // There is no null fallback here, so a missing queue manager name is shown as the text
        // null.
        return "Starting the Listener \"" + wmqListener.getListenerName()
                + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() +"\"";
    }

	@Override
	protected String getSuccessMessage() {
		return "The Listener  \"" + wmqListener.getListenerName()
				+ "\" started successfully on QueueManager \""
				+ wmqQmanager.getQueueManagerName() + "\"";
	}

   
}
