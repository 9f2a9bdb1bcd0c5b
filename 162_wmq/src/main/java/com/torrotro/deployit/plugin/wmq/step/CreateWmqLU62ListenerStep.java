/*
 * Builds an IBM MQ PCF command that creates an LU 6.2 listener on a queue manager from a
 * WmqLU62Listener's settings. The constructor keeps the listener settings and the queue manager,
 * init selects the create-listener command code, and setPCFMessageParameters adds the name, the
 * fixed LU 6.2 transport, the description, the start-up control and the TP name. getDescription
 * and getSuccessMessage build the step's texts.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqLU62Listener;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqListenerControl;

public class CreateWmqLU62ListenerStep extends BaseWmqStep {
    public WmqLU62Listener wmqLU62Listener;

    public CreateWmqLU62ListenerStep(WmqLU62Listener wmqLU62Listener, WmqQueueManager wmqQmanager) {
        this.wmqLU62Listener = wmqLU62Listener;
        this.wmqQmanager = wmqQmanager;
    }

    /**
     * Selects the create-listener command; the parameters are supplied by setPCFMessageParameters.
     */
    @Override
    protected void init() {
        this.mqCommand = MQConstants.MQCMD_CREATE_LISTENER;
    }

    /**
     * The transport type is always LU 6.2 and is not read from the settings; the description and
     * the TP name are added without a blank check.
     */
    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        pcfCmd.addParameter(CMQCFC.MQCACH_LISTENER_NAME, wmqLU62Listener.getListenerName());
        pcfCmd.addParameter(MQConstants.MQIACH_XMIT_PROTOCOL_TYPE, MQConstants.MQXPT_LU62);

        pcfCmd.addParameter(CMQCFC.MQCACH_LISTENER_DESC, wmqLU62Listener.getDescription());

        // MANUAL, QUEUE_MANAGER and QUEUE_MANAGER_START each map to a service-control constant;
        // any other value, including null, adds no control parameter at all.
        if (WmqListenerControl.MANUAL == wmqLU62Listener.getControl()) {
            pcfCmd.addParameter(MQConstants.MQIACH_LISTENER_CONTROL, MQConstants.MQSVC_CONTROL_MANUAL);
        } else if (WmqListenerControl.QUEUE_MANAGER == wmqLU62Listener.getControl()) {
            pcfCmd.addParameter(MQConstants.MQIACH_LISTENER_CONTROL, MQConstants.MQSVC_CONTROL_Q_MGR);
        } else if (WmqListenerControl.QUEUE_MANAGER_START == wmqLU62Listener.getControl()) {
            pcfCmd.addParameter(MQConstants.MQIACH_LISTENER_CONTROL, MQConstants.MQSVC_CONTROL_Q_MGR_START);
        }
        pcfCmd.addParameter(CMQCFC.MQCACH_TP_NAME, wmqLU62Listener.getTpName());
    }

    /**
     * Uses the listener name only when the queue manager name is known; otherwise it returns a
     * generic text.
     */
    @Override
    public String getDescription() {
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating Lu6Listener \"" + wmqLU62Listener.getListenerName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Creating Lu6Listener Step";
        }
    }

    @Override
    protected String getSuccessMessage() {
        return "The Lu6Listener \"" + wmqLU62Listener.getListenerName() + "\" is created on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
