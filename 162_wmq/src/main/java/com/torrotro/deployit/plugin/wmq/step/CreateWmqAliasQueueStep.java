package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqAliasQueue;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqBaseType;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultBindType;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultPersistence;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultPutResponseType;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultReadAhead;
import com.torrotro.deployit.plugin.wmq.enums.WmqGetMessages;
import com.torrotro.deployit.plugin.wmq.enums.WmqPropertyControl;
import com.torrotro.deployit.plugin.wmq.enums.WmqPutMessage;
import com.torrotro.deployit.plugin.wmq.enums.WmqScope;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;
import com.torrotro.deployit.plugin.wmq.utils.MQPluginException;
import com.torrotro.deployit.plugin.wmq.utils.StringUtils;

/**
 * Builds the PCF create-queue message for an alias queue. Each enum field maps to a fixed integer
 * code, and a null or unmatched enum value leaves that parameter out of the message.
 */
public class CreateWmqAliasQueueStep extends BaseWmqStep {

    public WmqAliasQueue wmqAliasQueue;

    @Override
    protected void init() {
        // PCF command: create queue
        this.mqCommand = 11;
    }

    public CreateWmqAliasQueueStep(WmqAliasQueue wmqAliasQueue, WmqQueueManager wmqQmanager) {
        this.wmqAliasQueue = wmqAliasQueue;
        this.wmqQmanager = wmqQmanager;
    }

    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) throws MQPluginException {

        // Queue name, queue type and base object are always sent, whatever the other fields hold.
        pcfCmd.addParameter(2016, wmqAliasQueue.getQueueName());

        pcfCmd.addParameter(20, 3);

        pcfCmd.addParameter(2002, wmqAliasQueue.getBaseObject());

        // These four attributes are added only when the queue manager is not WMQ_60, so on that
        // version their CI values are ignored.
        if (wmqQmanager.getVersion() != WmqVersion.WMQ_60) {
            if (WmqBaseType.QUEUE == wmqAliasQueue.getBaseType()){
                pcfCmd.addParameter(193, 1);
            }else if(WmqBaseType.TOPIC == wmqAliasQueue.getBaseType()){
                pcfCmd.addParameter(193, 8);
            }

            if(WmqDefaultPutResponseType.SYNCHRONOUS == wmqAliasQueue.getDefaultPutResponseType()){
                pcfCmd.addParameter(184, 1);
            }else if(WmqDefaultPutResponseType.ASYNCHRONOUS == wmqAliasQueue.getDefaultPutResponseType()){
                pcfCmd.addParameter(184, 2);
            }

            if(WmqDefaultReadAhead.YES == wmqAliasQueue.getDefaultReadAhead()){
                pcfCmd.addParameter(188, 1);
            }else if(WmqDefaultReadAhead.NO == wmqAliasQueue.getDefaultReadAhead()){
                pcfCmd.addParameter(188, 0);
            }else if(WmqDefaultReadAhead.DISABLED == wmqAliasQueue.getDefaultReadAhead()){
                pcfCmd.addParameter(188, 2);
            }

            if(WmqPropertyControl.COMPATABILITY== wmqAliasQueue.getPropertyControl()){
                pcfCmd.addParameter(190, 0);
            }else if(WmqPropertyControl.NONE ==  wmqAliasQueue.getPropertyControl()) {
                pcfCmd.addParameter(190, 1);
            }else if(WmqPropertyControl.ALL == wmqAliasQueue.getPropertyControl()) {
                pcfCmd.addParameter(190, 2);
            }else if(WmqPropertyControl.FORCE_MQ_RFH2 == wmqAliasQueue.getPropertyControl()) {
                pcfCmd.addParameter(190, 3);
            }

        }

        // Rank, priority and default priority are sent as given, with no range check here.
        pcfCmd.addParameter(95, wmqAliasQueue.getClwlQueueRank());

        pcfCmd.addParameter(96, wmqAliasQueue.getClwlQueuePriority());

        if(WmqDefaultPersistence.PERSISTENT == wmqAliasQueue.getDefaultPersistence()){
            pcfCmd.addParameter(5,  1);
        }else if(WmqDefaultPersistence.NOT_PERSISTENT == wmqAliasQueue.getDefaultPersistence()){
            pcfCmd.addParameter(5,  0);
        }

        if(WmqPutMessage.ALLOWED == wmqAliasQueue.getPutMessages()){
            pcfCmd.addParameter(10, 0);
        }else if(WmqPutMessage.INHIBITED == wmqAliasQueue.getPutMessages()){
            pcfCmd.addParameter(10, 1);
        }

        // Blank descriptions are skipped rather than sent as empty strings.
        if(StringUtils.isNotBlank(wmqAliasQueue.getDescription())){
            pcfCmd.addParameter(2013, wmqAliasQueue.getDescription());
        }

       pcfCmd.addParameter(6, wmqAliasQueue.getDefaultPriority());


        if(WmqScope.QUEUE_MANAGER == wmqAliasQueue.getScope()){
            pcfCmd.addParameter(45, 1);
        }else if(WmqScope.CELL ==  wmqAliasQueue.getScope()){
            pcfCmd.addParameter(45, 2);
        }

        if(WmqDefaultBindType.ON_OPEN ==  wmqAliasQueue.getDefaultBindType()){
            pcfCmd.addParameter(61, 0);
        }else if(WmqDefaultBindType.NOT_FIXED ==  wmqAliasQueue.getDefaultBindType()){
            pcfCmd.addParameter(61, 1);
        }

        if(WmqGetMessages.ALLOWED == wmqAliasQueue.getGetMessages()){
            pcfCmd.addParameter(9, 0);
        }else if(WmqGetMessages.INHIBITED == wmqAliasQueue.getGetMessages()){
            pcfCmd.addParameter(9, 1);
        }

        // The check tests for null rather than blank, so an empty cluster name together with a
        // namelist still fails. It runs after the other parameters are added, so the exception
        // leaves the message only partly built.
        if(this.wmqAliasQueue.getClusterName() != null  && this.wmqAliasQueue.getClusterNamelist() != null ){
            throw new MQPluginException("Clustername and Cluster Namelist both should not be given at a time in CI");
        }

        if(StringUtils.isNotBlank(wmqAliasQueue.getClusterName())){
            pcfCmd.addParameter(2029, wmqAliasQueue.getClusterName());
        }
        if(StringUtils.isNotBlank(wmqAliasQueue.getClusterNamelist())){
            pcfCmd.addParameter(2030, wmqAliasQueue.getClusterNamelist());
        }
    }

    /**
     * Falls back to a generic text when the queue manager has no name.
     */
    @Override
    public String getDescription() {

        if(wmqQmanager.getQueueManagerName() != null) {
            return "Creating AliasQueue \""+wmqAliasQueue.getQueueName() +"\" on QueuManager \"" + wmqQmanager.getQueueManagerName()+"\"";
        } else {
            return "Creating AliasQueue Step";
        }

    }

    @Override
    protected String getSuccessMessage() {

        return "The AliasQueue \""+wmqAliasQueue.getQueueName() +"\" is created on QueueManager\"" + wmqQmanager.getQueueManagerName() +"\"";
    }
}
