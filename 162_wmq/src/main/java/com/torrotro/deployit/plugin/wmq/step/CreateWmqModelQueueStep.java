/*
 * Fills a PCF message that defines a model queue from a WmqModelQueue configuration item, and
 * supplies the text shown for the step. The step keeps the queue item and the target queue
 * manager, and setPCFMessageParameters reads both of them. Most enum settings become the integer
 * that their PCF parameter takes, and a setting whose value matches no branch adds nothing to the
 * message. The queue manager's version decides whether three settings are sent at all.
 * getDescription and getSuccessMessage build their text from the same two objects.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqModelQueue;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultInputOpenOption;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultPersistence;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultPutResponseType;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultReadAhead;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefinitionType;
import com.torrotro.deployit.plugin.wmq.enums.WmqDistributionLists;
import com.torrotro.deployit.plugin.wmq.enums.WmqGetMessages;
import com.torrotro.deployit.plugin.wmq.enums.WmqHardengetBackout;
import com.torrotro.deployit.plugin.wmq.enums.WmqMessageDeliverySequence;
import com.torrotro.deployit.plugin.wmq.enums.WmqNPMClass;
import com.torrotro.deployit.plugin.wmq.enums.WmqPropertyControl;
import com.torrotro.deployit.plugin.wmq.enums.WmqPutMessage;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueAccounting;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueDepthHighEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueDepthLowEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueDepthMaxEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueMonitoring;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueServiceIntervalEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueStatistics;
import com.torrotro.deployit.plugin.wmq.enums.WmqShareability;
import com.torrotro.deployit.plugin.wmq.enums.WmqTriggerControl;
import com.torrotro.deployit.plugin.wmq.enums.WmqTriggerType;
import com.torrotro.deployit.plugin.wmq.enums.WmqUsage;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;
import com.torrotro.deployit.plugin.wmq.utils.StringUtils;

public class CreateWmqModelQueueStep extends BaseWmqStep {

    /**
     * The configuration item that every parameter mapping and both message texts read from. It is
     * set in the constructor and is public, so code outside this class can replace it before the
     * message is built.
     */
    public WmqModelQueue wmqModelQueue;

    @Override
    protected void init() {
        // The only work this override does is set the inherited command code. It reads no fields,
        // so it does not depend on the constructor having assigned the queue or the queue manager.
        this.mqCommand = 11; // PCF Command code
    }

    /**
     * Both arguments are stored without null checks. A null queue item or queue manager only fails
     * later, when the parameters or messages are built.
     */
    public CreateWmqModelQueueStep(WmqModelQueue wmqModelQueue, WmqQueueManager wmqQmanager) {
        super();
        this.wmqModelQueue = wmqModelQueue;
        this.wmqQmanager = wmqQmanager;
    }

    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {

        // The queue name and the model queue type are added without any check, so every message
        // carries them whatever else is set.
        pcfCmd.addParameter(MQConstants.MQCA_Q_NAME, wmqModelQueue.getQueueName());
        pcfCmd.addParameter(MQConstants.MQIA_Q_TYPE, MQConstants.MQQT_MODEL);

        // Optional parameters are only added when a matching value is set.

        if (WmqDefaultPersistence.PERSISTENT == wmqModelQueue.getDefaultPersistence()) {
            pcfCmd.addParameter(MQConstants.MQIA_DEF_PERSISTENCE, 1);
        } else if (WmqDefaultPersistence.NOT_PERSISTENT == wmqModelQueue.getDefaultPersistence()) {
            pcfCmd.addParameter(MQConstants.MQIA_DEF_PERSISTENCE, 0);
        }

        if (WmqPutMessage.ALLOWED == wmqModelQueue.getPutMessages()) {
            pcfCmd.addParameter(MQConstants.MQIA_INHIBIT_PUT, 0);
        } else if (WmqPutMessage.INHIBITED == wmqModelQueue.getPutMessages()) {
            pcfCmd.addParameter(MQConstants.MQIA_INHIBIT_PUT, 1);
        }

        // Unlike the initiation queue, process name and backout queue below, the description is
        // checked with isNotBlank. A description of only spaces is therefore skipped, while a
        // blank initiation queue would still be sent.
        if(StringUtils.isNotBlank(wmqModelQueue.getDescription())) {
            pcfCmd.addParameter(MQConstants.MQCA_Q_DESC, wmqModelQueue.getDescription());
        }

        // The default priority is added directly from the item, with no matching or range check in
        // this code.
        pcfCmd.addParameter(MQConstants.MQIA_DEF_PRIORITY, wmqModelQueue.getDefaultPriority());

        // Below Properties are not available in version 6.0
        if (wmqQmanager.getVersion() != WmqVersion.WMQ_60) {

            // This setting and the two below are reached only when the queue manager version is
            // not WMQ_60. For a 6.0 queue manager they are left out even when the item sets them.
            if (WmqDefaultPutResponseType.SYNCHRONOUS == wmqModelQueue.getDefaultPutResponseType()) {
                pcfCmd.addParameter(MQConstants.MQIA_DEF_PUT_RESPONSE_TYPE, 1);
            } else if (WmqDefaultPutResponseType.ASYNCHRONOUS == wmqModelQueue.getDefaultPutResponseType()) {
                pcfCmd.addParameter(MQConstants.MQIA_DEF_PUT_RESPONSE_TYPE, 2);
            }

            if (WmqDefaultReadAhead.YES == wmqModelQueue.getDefaultReadAhead()) {
                pcfCmd.addParameter(MQConstants.MQIA_DEF_READ_AHEAD, 1);
            } else if (WmqDefaultReadAhead.NO == wmqModelQueue.getDefaultReadAhead()) {
                pcfCmd.addParameter(MQConstants.MQIA_DEF_READ_AHEAD, 0);
            } else if (WmqDefaultReadAhead.DISABLED == wmqModelQueue.getDefaultReadAhead()) {
                // The values do not follow declaration order: YES is 1, NO is 0 and DISABLED is 2.
                pcfCmd.addParameter(MQConstants.MQIA_DEF_READ_AHEAD, 2);
            }

            // COMPATABILITY, NONE, ALL and FORCE_MQ_RFH2 map to 0, 1, 2 and 3. A null property
            // control adds nothing.
            if (WmqPropertyControl.COMPATABILITY == wmqModelQueue.getPropertyControl()) {
                pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL, 0);
            } else if (WmqPropertyControl.NONE == wmqModelQueue.getPropertyControl()) {
                pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL, 1);
            } else if (WmqPropertyControl.ALL == wmqModelQueue.getPropertyControl()) {
                pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL, 2);
            } else if (WmqPropertyControl.FORCE_MQ_RFH2 == wmqModelQueue.getPropertyControl()) {
                pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL, 3);
            }
        }
        // This block is back outside the version check, so the get-inhibit flag is sent to every
        // queue manager version, including 6.0.
        if (WmqGetMessages.ALLOWED == wmqModelQueue.getGetMessages()) {
            pcfCmd.addParameter(MQConstants.MQIA_INHIBIT_GET, 0);
        } else if (WmqGetMessages.INHIBITED == wmqModelQueue.getGetMessages()) {
            pcfCmd.addParameter(MQConstants.MQIA_INHIBIT_GET, 1);
        }

        if (WmqDefaultInputOpenOption.INPUT_EXCLUSIVE == wmqModelQueue.getDefaultInputOpenOption()) {
            // The two input open options take their values from MQConstants open-option constants
            // instead of literal integers.
            pcfCmd.addParameter(MQConstants.MQIA_DEF_INPUT_OPEN_OPTION, MQConstants.MQOO_INPUT_EXCLUSIVE);
        } else if (WmqDefaultInputOpenOption.INPUT_SHARED == wmqModelQueue.getDefaultInputOpenOption()) {
            pcfCmd.addParameter(MQConstants.MQIA_DEF_INPUT_OPEN_OPTION, MQConstants.MQOO_INPUT_SHARED);
        }

        if (WmqShareability.SHAREABLE == wmqModelQueue.getShareability()) {
            pcfCmd.addParameter(MQConstants.MQIA_SHAREABILITY, 1);
        } else if (WmqShareability.NOT_SHAREABLE == wmqModelQueue.getShareability()) {
            pcfCmd.addParameter(MQConstants.MQIA_SHAREABILITY, 0);
        }

        if (WmqDistributionLists.SUPPORTED == wmqModelQueue.getDistributionLists()) {
            pcfCmd.addParameter(MQConstants.MQIA_DIST_LISTS, 1);
        } else if (WmqDistributionLists.NOT_SUPPORTED == wmqModelQueue.getDistributionLists()) {
            pcfCmd.addParameter(MQConstants.MQIA_DIST_LISTS, 0);
        }

        if (WmqTriggerControl.OFF == wmqModelQueue.getTriggerControl()) {
            pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_CONTROL, 0);
        } else if (WmqTriggerControl.ON == wmqModelQueue.getTriggerControl()) {
            pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_CONTROL, 1);
        }

        // The numbers run opposite to the order of the checks: DEPTH is 3, EVERY is 2, FIRST is 1
        // and NONE is 0.
        if (WmqTriggerType.DEPTH == wmqModelQueue.getTriggerType()) {
            pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_TYPE, 3);
        } else if (WmqTriggerType.EVERY == wmqModelQueue.getTriggerType()) {
            pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_TYPE, 2);
        } else if (WmqTriggerType.FIRST == wmqModelQueue.getTriggerType()) {
            pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_TYPE, 1);
        } else if (WmqTriggerType.NONE == wmqModelQueue.getTriggerType()) {
            pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_TYPE, 0);
        }

        // Trigger depth is only sent when it is non-zero
        if (wmqModelQueue.getTriggerDepth() != 0) {
            pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_DEPTH, wmqModelQueue.getTriggerDepth());
        }

        // Trigger message priority and trigger data are added without the null or empty checks
        // used for the initiation queue and process name below.
        pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_MSG_PRIORITY, wmqModelQueue.getTriggerMessagePriority());

        pcfCmd.addParameter(MQConstants.MQCA_TRIGGER_DATA, wmqModelQueue.getTriggerData());

        // Both the null check and the empty-string check are needed to skip this parameter. A
        // value of spaces alone passes both and is sent.
        if (wmqModelQueue.getInitiationQueue() != null && !"".equals(wmqModelQueue.getInitiationQueue())) {
            pcfCmd.addParameter(MQConstants.MQCA_INITIATION_Q_NAME, wmqModelQueue.getInitiationQueue());
        }

        if (wmqModelQueue.getProcessName() != null && !"".equals(wmqModelQueue.getProcessName())) {
            pcfCmd.addParameter(MQConstants.MQCA_PROCESS_NAME, wmqModelQueue.getProcessName());
        }

        if (WmqQueueDepthMaxEvents.ENABLED == wmqModelQueue.getQueueDepthMaxEvents()) {
            pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_MAX_EVENT, 1);
        } else if (WmqQueueDepthMaxEvents.DISABLED == wmqModelQueue.getQueueDepthMaxEvents()) {
            pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_MAX_EVENT, 0);
        }

        if (WmqQueueDepthHighEvents.ENABLED == wmqModelQueue.getQueueDepthHighEvents()) {
            pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_HIGH_EVENT, 1);
        } else if (WmqQueueDepthHighEvents.DISABLED == wmqModelQueue.getQueueDepthHighEvents()) {
            pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_HIGH_EVENT, 0);
        }

        // Both depth limits are always sent, whether or not the high and low depth events around
        // them are enabled.
        pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_HIGH_LIMIT, wmqModelQueue.getQueueDepthHighLimit());
        pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_LOW_LIMIT, wmqModelQueue.getQueueDepthLowLimit());

        if (WmqQueueDepthLowEvents.ENABLED == wmqModelQueue.getQueueDepthLowEvents()) {
            pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_LOW_EVENT, 1);
        } else if (WmqQueueDepthLowEvents.DISABLED == wmqModelQueue.getQueueDepthLowEvents()) {
            pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_LOW_EVENT, 0);
        }

        // HIGH is 1, OK is 2 and NONE is 0, so the order of the checks does not match the numeric
        // order.
        if (WmqQueueServiceIntervalEvents.HIGH == wmqModelQueue.getQueueServiceIntervalEvents()) {
            pcfCmd.addParameter(MQConstants.MQIA_Q_SERVICE_INTERVAL_EVENT, 1);
        } else if (WmqQueueServiceIntervalEvents.OK == wmqModelQueue.getQueueServiceIntervalEvents()) {
            pcfCmd.addParameter(MQConstants.MQIA_Q_SERVICE_INTERVAL_EVENT, 2);
        } else if (WmqQueueServiceIntervalEvents.NONE == wmqModelQueue.getQueueServiceIntervalEvents()) {
            pcfCmd.addParameter(MQConstants.MQIA_Q_SERVICE_INTERVAL_EVENT, 0);
        }

        // The service interval is sent on every call, even when the service interval events
        // setting added nothing.
        pcfCmd.addParameter(MQConstants.MQIA_Q_SERVICE_INTERVAL, wmqModelQueue.getQueueServiceInterval());

        if (wmqModelQueue.getBackoutRequeueQueue() != null && !"".equals(wmqModelQueue.getBackoutRequeueQueue())) {
            // Here the parameter id is the literal 2019 rather than a named MQConstants field. It
            // is added only when the backout requeue queue name is non-null and non-empty.
            pcfCmd.addParameter(2019, wmqModelQueue.getBackoutRequeueQueue());
        }

        pcfCmd.addParameter(MQConstants.MQIA_BACKOUT_THRESHOLD, wmqModelQueue.getBackoutThreshold());

        if (WmqHardengetBackout.HARDENED == wmqModelQueue.getHardengetBackout()) {
            pcfCmd.addParameter(MQConstants.MQIA_HARDEN_GET_BACKOUT, 1);
        } else if (WmqHardengetBackout.NOT_HARDENED == wmqModelQueue.getHardengetBackout()) {
            pcfCmd.addParameter(MQConstants.MQIA_HARDEN_GET_BACKOUT, 0);
        }

        // Only NORMAL and HIGH are mapped, each to its MQConstants class value. Any other value
        // adds nothing.
        if (WmqNPMClass.NORMAL == wmqModelQueue.getNpmClass()) {
            pcfCmd.addParameter(MQConstants.MQIA_NPM_CLASS, MQConstants.MQNPM_CLASS_NORMAL);
        } else if (WmqNPMClass.HIGH == wmqModelQueue.getNpmClass()) {
            pcfCmd.addParameter(MQConstants.MQIA_NPM_CLASS, MQConstants.MQNPM_CLASS_HIGH);
        }

        // HIGH, LOW, MEDIUM, QUEUE_MANAGER and OFF map to the literals 65, 17, 33, -3 and 0. The
        // statistics and accounting blocks below use the same -3 for QUEUE_MANAGER.
        if (WmqQueueMonitoring.HIGH == wmqModelQueue.getQueueMonitoring()) {
            pcfCmd.addParameter(MQConstants.MQIA_MONITORING_Q, 65);
        } else if (WmqQueueMonitoring.LOW == wmqModelQueue.getQueueMonitoring()) {
            pcfCmd.addParameter(MQConstants.MQIA_MONITORING_Q, 17);
        } else if (WmqQueueMonitoring.MEDIUM == wmqModelQueue.getQueueMonitoring()) {
            pcfCmd.addParameter(MQConstants.MQIA_MONITORING_Q, 33);
        } else if (WmqQueueMonitoring.QUEUE_MANAGER == wmqModelQueue.getQueueMonitoring()) {
            pcfCmd.addParameter(MQConstants.MQIA_MONITORING_Q, -3);
        } else if (WmqQueueMonitoring.OFF == wmqModelQueue.getQueueMonitoring()) {
            pcfCmd.addParameter(MQConstants.MQIA_MONITORING_Q, 0);
        }

        if (WmqQueueStatistics.ON == wmqModelQueue.getQueueStatistics()) {
            pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_Q, 1);
        } else if (WmqQueueStatistics.OFF == wmqModelQueue.getQueueStatistics()) {
            pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_Q, 0);
        } else if (WmqQueueStatistics.QUEUE_MANAGER == wmqModelQueue.getQueueStatistics()) {
            pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_Q, -3);
        }

        if (WmqQueueAccounting.ON == wmqModelQueue.getQueueAccounting()) {
            pcfCmd.addParameter(MQConstants.MQIA_ACCOUNTING_Q, 1);
        } else if (WmqQueueAccounting.OFF == wmqModelQueue.getQueueAccounting()) {
            pcfCmd.addParameter(MQConstants.MQIA_ACCOUNTING_Q, 0);
        } else if (WmqQueueAccounting.QUEUE_MANAGER == wmqModelQueue.getQueueAccounting()) {
            pcfCmd.addParameter(MQConstants.MQIA_ACCOUNTING_Q, -3);
        }

        // Maximum depth and maximum message length are sent unchecked, so the item's values reach
        // the queue manager as they are.
        pcfCmd.addParameter(MQConstants.MQIA_MAX_Q_DEPTH, wmqModelQueue.getMaxQueueDepth());
        pcfCmd.addParameter(MQConstants.MQIA_MAX_MSG_LENGTH, wmqModelQueue.getMaxMessageLength());

        // getMessageDeliverySequence
        if (WmqMessageDeliverySequence.PRIORITY == wmqModelQueue.getMessageDeliverySequence()) {
            pcfCmd.addParameter(MQConstants.MQIA_MSG_DELIVERY_SEQUENCE, 0);
        } else if (WmqMessageDeliverySequence.FIFO == wmqModelQueue.getMessageDeliverySequence()) {
            pcfCmd.addParameter(MQConstants.MQIA_MSG_DELIVERY_SEQUENCE, 1);
        }

        // getDefifnitionType
        if (WmqDefinitionType.TEMPORARY_DYNAMIC == wmqModelQueue.getDefifnitionType()) {
            // Only the two dynamic definition types are mapped, TEMPORARY_DYNAMIC to 3 and
            // PERMANENT_DYNAMIC to 2. Any other value, or null, sends no definition type.
            pcfCmd.addParameter(MQConstants.MQIA_DEFINITION_TYPE, 3);
        } else if (WmqDefinitionType.PERMANENT_DYNAMIC == wmqModelQueue.getDefifnitionType()) {
            pcfCmd.addParameter(MQConstants.MQIA_DEFINITION_TYPE, 2);
        }

        // The retention interval is added on every call, like the other plain numeric settings.
        pcfCmd.addParameter(MQConstants.MQIA_RETENTION_INTERVAL, wmqModelQueue.getRetentionInterval());

        // NORMAL usage maps to 0 and TRANSMISSION to 1. This is the last parameter added.
        if (WmqUsage.NORMAL == wmqModelQueue.getUsage()) {
            pcfCmd.addParameter(MQConstants.MQIA_USAGE, 0);
        } else if (WmqUsage.TRANSMISSION == wmqModelQueue.getUsage()) {
            pcfCmd.addParameter(MQConstants.MQIA_USAGE, 1);
        }
    }

    /**
     * Returns the description of this step shown to the user.
     */
    @Override
    public String getDescription() {
        // With no queue manager name the text falls back to a fixed label, so the description
        // never contains a null name.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating ModelQueue  \"" + wmqModelQueue.getQueueName() + "\" on QueueManager \""
                    + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Creating ModelQueue Step";
        }
    }

    @Override
    protected String getSuccessMessage() {
        // This text has no null check. Java string concatenation turns a null queue or queue
        // manager name into the word "null".
        return "The ModelQueue \"" + wmqModelQueue.getQueueName() + "\" is created on QueueManager \""
                + wmqQmanager.getQueueManagerName() + "\"";
    }

}
