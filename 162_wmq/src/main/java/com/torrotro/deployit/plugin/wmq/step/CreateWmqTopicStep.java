/*
 * Builds the PCF request that creates an administrative topic on a queue manager. For WMQ_60 queue
 * managers, init throws ResolutionException; otherwise it stores the command code in the inherited
 * mqCommand field. setPCFMessageParameters always sends the topic name, string, description, model
 * queues and cluster name as given, and turns each enum setting into an integer code. For those
 * enums, a null or unlisted value adds no parameter, which leaves that attribute out of the
 * request. The text methods use the same topic and queue manager fields.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqTopic;
import com.torrotro.deployit.plugin.wmq.enums.WmqDurableSubscriptions;
import com.torrotro.deployit.plugin.wmq.enums.WmqNonPersistentMessageDelivery;
import com.torrotro.deployit.plugin.wmq.enums.WmqPersistentMessageDelivery;
import com.torrotro.deployit.plugin.wmq.enums.WmqProxySubscriptionBehavior;
import com.torrotro.deployit.plugin.wmq.enums.WmqPublicationScope;
import com.torrotro.deployit.plugin.wmq.enums.WmqSubscriptionScope;
import com.torrotro.deployit.plugin.wmq.enums.WmqTopicDefaultPersistence;
import com.torrotro.deployit.plugin.wmq.enums.WmqTopicDefaultPutResponseType;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;
import com.torrotro.deployit.plugin.wmq.enums.WmqWildcardOperation;

public class CreateWmqTopicStep extends BaseWmqStep {

    /**
     * Package-private field holding the topic definition, read by setPCFMessageParameters and both
     * text methods.
     */
    WmqTopic wmqTopic;

    public CreateWmqTopicStep(WmqTopic wmqTopic, WmqQueueManager wmqQmanager) {
        this.wmqTopic = wmqTopic;
        this.wmqQmanager = wmqQmanager;
    }

    @Override
    protected void init() {
        if (this.wmqQmanager.getVersion() == WmqVersion.WMQ_60) {
            throw new ResolutionException("Topic is not supported in MQV6");
        }

        mqCommand = 172;
    }

    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        // These three are sent with no blank or null check, whatever their value.
        pcfCmd.addParameter(2092, wmqTopic.getTopicName());
        pcfCmd.addParameter(2094, wmqTopic.getTopicString());
        pcfCmd.addParameter(2093, wmqTopic.getDescription());

        // AS_PARENT, ALLOWED and INHIBITED map to 0, 1 and 2.
        if (WmqDurableSubscriptions.AS_PARENT == wmqTopic.getDurablesubScriptions()) {
            pcfCmd.addParameter(175, 0);
        } else if (WmqDurableSubscriptions.ALLOWED == wmqTopic.getDurablesubScriptions()) {
            pcfCmd.addParameter(175, 1);
        } else if (WmqDurableSubscriptions.INHIBITED == wmqTopic.getDurablesubScriptions()) {
            pcfCmd.addParameter(175, 2);
        }

        // AS_PARENT sends -1, PERSISTENT sends 1 and NOT_PERSISTENT sends 0.
        if (WmqTopicDefaultPersistence.AS_PARENT == wmqTopic.getDefaultPersistence()) {
            pcfCmd.addParameter(185, -1);
        } else if (WmqTopicDefaultPersistence.PERSISTENT == wmqTopic.getDefaultPersistence()) {
            pcfCmd.addParameter(185, 1);
        } else if (WmqTopicDefaultPersistence.NOT_PERSISTENT == wmqTopic.getDefaultPersistence()) {
            pcfCmd.addParameter(185, 0);
        }

        // Only priorities 0 through 9 are passed on; anything outside that range, for example 10
        // or -1, is replaced by -2.
        if (wmqTopic.getDefaultPriority() >= 0 && wmqTopic.getDefaultPriority() <= 9) {
            pcfCmd.addParameter(6, wmqTopic.getDefaultPriority());
        } else {
            pcfCmd.addParameter(6, -2);
        }

        // Both model queue names are sent unchecked.
        pcfCmd.addParameter(2096, wmqTopic.getModelDurableQueue());
        pcfCmd.addParameter(2097, wmqTopic.getModelNonDurableQueue());

        // Publication and subscription scope share one mapping: AS_PARENT 1, QUEUE_MANAGER 4, ALL
        // 0.
        if (WmqPublicationScope.AS_PARENT == wmqTopic.getPublicationScope()) {
            pcfCmd.addParameter(219, 1);
        } else if (WmqPublicationScope.QUEUE_MANAGER == wmqTopic.getPublicationScope()) {
            pcfCmd.addParameter(219, 4);
        } else if (WmqPublicationScope.ALL == wmqTopic.getPublicationScope()) {
            pcfCmd.addParameter(219, 0);
        }

        if (WmqSubscriptionScope.AS_PARENT == wmqTopic.getSubscriptionScope()) {
            pcfCmd.addParameter(218, 1);
        } else if (WmqSubscriptionScope.QUEUE_MANAGER == wmqTopic.getSubscriptionScope()) {
            pcfCmd.addParameter(218, 4);
        } else if (WmqSubscriptionScope.ALL == wmqTopic.getSubscriptionScope()) {
            pcfCmd.addParameter(218, 0);
        }

        // AS_PARENT sends 0, SYNCRONOUS sends 1 and ASYNCHRONOUS sends 2.
        if (WmqTopicDefaultPutResponseType.AS_PARENT == wmqTopic.getDefaultPutResponseType()) {
            pcfCmd.addParameter(184,
                    0);
        } else if (WmqTopicDefaultPutResponseType.SYNCRONOUS == wmqTopic
                .getDefaultPutResponseType()) {
            pcfCmd.addParameter(184,
                    1);
        } else if (WmqTopicDefaultPutResponseType.ASYNCHRONOUS == wmqTopic
                .getDefaultPutResponseType()) {
            pcfCmd.addParameter(184,
                    2);
        }

        // Non-persistent and persistent delivery share one mapping: AS_PARENT 0,
        // TO_ALL_SUBSCRIBERS 1, TO_ALL_DURABLE_SUBSCRIBERS 2, TO_ALL_AVILABLE_SUBSCRIBERS 3.
        if (WmqNonPersistentMessageDelivery.AS_PARENT == wmqTopic
                .getNonPersistentMessageDelivery()) {
            pcfCmd.addParameter(196,
                    0);
        } else if (WmqNonPersistentMessageDelivery.TO_ALL_SUBSCRIBERS == wmqTopic
                .getNonPersistentMessageDelivery()) {
            pcfCmd.addParameter(196, 1);
        } else if (WmqNonPersistentMessageDelivery.TO_ALL_DURABLE_SUBSCRIBERS == wmqTopic
                .getNonPersistentMessageDelivery()) {
            pcfCmd.addParameter(196,
                    2);
        } else if (WmqNonPersistentMessageDelivery.TO_ALL_AVILABLE_SUBSCRIBERS == wmqTopic
                .getNonPersistentMessageDelivery()) {
            pcfCmd.addParameter(196,
                    3);
        }

        if (WmqPersistentMessageDelivery.AS_PARENT == wmqTopic
                .getPersistentMessageDelivery()) {
            pcfCmd.addParameter(195, 0);
        } else if (WmqPersistentMessageDelivery.TO_ALL_SUBSCRIBERS == wmqTopic
                .getPersistentMessageDelivery()) {
            pcfCmd.addParameter(195, 1);
        } else if (WmqPersistentMessageDelivery.TO_ALL_DURABLE_SUBSCRIBERS == wmqTopic
                .getPersistentMessageDelivery()) {
            pcfCmd.addParameter(195, 2);
        } else if (WmqPersistentMessageDelivery.TO_ALL_AVILABLE_SUBSCRIBERS == wmqTopic
                .getPersistentMessageDelivery()) {
            pcfCmd.addParameter(195, 3);
        }

        // PASSTHROUGH sends 2 and BLOCK sends 1.
        if (WmqWildcardOperation.PASSTHROUGH == wmqTopic.getWildcardOperation()) {
            pcfCmd.addParameter(216,
                    2);
        } else if (WmqWildcardOperation.BLOCK == wmqTopic.getWildcardOperation()) {
            pcfCmd.addParameter(216, 1);
        }

        // FIRST_USE sends 2 and FORCE sends 1.
        if (WmqProxySubscriptionBehavior.FIRST_USE == wmqTopic.getProxySubscriptionBehavior()) {
            pcfCmd.addParameter(199, 2);
        } else if (WmqProxySubscriptionBehavior.FORCE == wmqTopic.getProxySubscriptionBehavior()) {
            pcfCmd.addParameter(199, 1);
        }

        // The cluster name is sent last, with no check on its value.
        pcfCmd.addParameter(2029, wmqTopic.getClusterName());
    }

    @Override
    public String getDescription() {
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating Topic \""
                    + wmqTopic.getTopicName()
                    + "\" on QueueManager \""
                    + wmqQmanager.getQueueManagerName() + "\"";
        }
        return "Creating Topic Step";
    }

    @Override
    protected String getSuccessMessage() {
        return "The Topic \"" + wmqTopic.getTopicName()
                + "\" is created on QueueManager \""
                + wmqQmanager.getQueueManagerName() + "\"";
    }

}
