/*
 * Modifies an existing topic. init rejects WMQ_60 queue managers and sets the command code, and
 * setPCFMessageParameters builds the full attribute list from the WmqTopic in place of the
 * creation step's list. String attributes such as name, description, model queues and cluster name
 * are added as they are. Each enum attribute is mapped to an integer by an if/else chain, and a
 * value that matches no branch adds no parameter. The priority is range-checked before it is sent.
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

public class ModifyWmqTopicStep extends CreateWmqTopicStep {
	@Override
	protected void init() {

		// Topics are refused for version 6 queue managers by throwing ResolutionException.
		if (wmqQmanager.getVersion() == WmqVersion.WMQ_60)
			throw new ResolutionException("Topic is not supported in MQV6");

		// The command code is set only after the version check passes, so a rejected queue manager
		// leaves it as it was.
		mqCommand = 170;
	}

	public ModifyWmqTopicStep(WmqTopic wmqTopic,
			WmqQueueManager wmqQManager) {
		super(wmqTopic, wmqQManager);
	}

	@Override
	public void setPCFMessageParameters(PCFMessage pcfCmd) {
		// Name, description, model queues and cluster name are added with no null or empty check.
		pcfCmd.addParameter(2092,
				wmqTopic.getTopicName());
		pcfCmd.addParameter(2093,
				wmqTopic.getDescription());
		// Enum constants are compared with ==, so a null attribute matches no branch and the
		// parameter is left out.
		if (WmqDurableSubscriptions.AS_PARENT == wmqTopic.getDurablesubScriptions())
			pcfCmd.addParameter(175, 0);
		else if (WmqDurableSubscriptions.ALLOWED == wmqTopic
				.getDurablesubScriptions())
			pcfCmd.addParameter(175, 1);
		else if (WmqDurableSubscriptions.INHIBITED == wmqTopic
				.getDurablesubScriptions())
			pcfCmd.addParameter(175, 2);

		// Here AS_PARENT maps to -1, unlike durable subscriptions where it maps to 0;
		// NOT_PERSISTENT is 0 in this chain.
		if (WmqTopicDefaultPersistence.AS_PARENT == wmqTopic.getDefaultPersistence())
			pcfCmd.addParameter(185, -1);
		else if (WmqTopicDefaultPersistence.PERSISTENT == wmqTopic.getDefaultPersistence())
			pcfCmd.addParameter(185, 1);
		else if (WmqTopicDefaultPersistence.NOT_PERSISTENT == wmqTopic
				.getDefaultPersistence())
			pcfCmd.addParameter(185, 0);
		// Only priorities 0 to 9 are sent as given; any other value, for example 12 or -1, is sent
		// as -2.
		if(wmqTopic.getDefaultPriority()>=0 &&  wmqTopic.getDefaultPriority()<=9){
			pcfCmd.addParameter(6,
					wmqTopic.getDefaultPriority());
		}else{
			pcfCmd.addParameter(6,
					-2);
		}
		pcfCmd.addParameter(2096,
				wmqTopic.getModelDurableQueue());
		pcfCmd.addParameter(2097,
				wmqTopic.getModelNonDurableQueue());
		// Publication scope and subscription scope share one mapping: AS_PARENT to 1,
		// QUEUE_MANAGER to 4, ALL to 0.
		if (WmqPublicationScope.AS_PARENT == wmqTopic.getPublicationScope())
			pcfCmd.addParameter(219, 1);
		else if (WmqPublicationScope.QUEUE_MANAGER == wmqTopic
				.getPublicationScope())
			pcfCmd.addParameter(219, 4);
		else if (WmqPublicationScope.ALL == wmqTopic.getPublicationScope())
			pcfCmd.addParameter(219, 0);

		if (WmqSubscriptionScope.AS_PARENT == wmqTopic.getSubscriptionScope())
			pcfCmd.addParameter(218, 1);
		else if (WmqSubscriptionScope.QUEUE_MANAGER == wmqTopic
				.getSubscriptionScope())
			pcfCmd.addParameter(218, 4);
		else if (WmqSubscriptionScope.ALL == wmqTopic.getSubscriptionScope())
			pcfCmd.addParameter(218, 0);

		if (WmqTopicDefaultPutResponseType.AS_PARENT == wmqTopic
				.getDefaultPutResponseType())
			pcfCmd.addParameter(184, 0);
		else if (WmqTopicDefaultPutResponseType.SYNCRONOUS == wmqTopic
				.getDefaultPutResponseType())
			pcfCmd.addParameter(184, 1);
		else if (WmqTopicDefaultPutResponseType.ASYNCHRONOUS == wmqTopic
				.getDefaultPutResponseType())
			pcfCmd.addParameter(184, 2);
		// The non-persistent and persistent delivery chains share one mapping in the same branch
		// order, from AS_PARENT as 0 through TO_ALL_AVILABLE_SUBSCRIBERS as 3.
		if (WmqNonPersistentMessageDelivery.AS_PARENT == wmqTopic
				.getNonPersistentMessageDelivery())
			pcfCmd.addParameter(196, 0);
		else if (WmqNonPersistentMessageDelivery.TO_ALL_SUBSCRIBERS == wmqTopic
				.getNonPersistentMessageDelivery())
			pcfCmd.addParameter(196, 1);
		else if (WmqNonPersistentMessageDelivery.TO_ALL_DURABLE_SUBSCRIBERS == wmqTopic
				.getNonPersistentMessageDelivery())
			pcfCmd.addParameter(196, 2);
		else if (WmqNonPersistentMessageDelivery.TO_ALL_AVILABLE_SUBSCRIBERS == wmqTopic
				.getNonPersistentMessageDelivery())
			pcfCmd.addParameter(196, 3);

		if (WmqPersistentMessageDelivery.AS_PARENT == wmqTopic
				.getPersistentMessageDelivery())
			pcfCmd.addParameter(195, 0);
		else if (WmqPersistentMessageDelivery.TO_ALL_SUBSCRIBERS == wmqTopic
				.getPersistentMessageDelivery())
			pcfCmd.addParameter(195, 1);
		else if (WmqPersistentMessageDelivery.TO_ALL_DURABLE_SUBSCRIBERS == wmqTopic
				.getPersistentMessageDelivery())
			pcfCmd.addParameter(195, 2);
		else if (WmqPersistentMessageDelivery.TO_ALL_AVILABLE_SUBSCRIBERS == wmqTopic
				.getPersistentMessageDelivery())
			pcfCmd.addParameter(195, 3);

		// Each of these two chains has just two branches, so any other value, or null, adds no
		// parameter.
		if (WmqWildcardOperation.PASSTHROUGH == wmqTopic
				.getWildcardOperation())
			pcfCmd.addParameter(216, 2);
		else if (WmqWildcardOperation.BLOCK == wmqTopic.getWildcardOperation())
			pcfCmd.addParameter(216, 1);
		if (WmqProxySubscriptionBehavior.FIRST_USE == wmqTopic
				.getProxySubscriptionBehavior())
			pcfCmd.addParameter(199, 2);
		else if (WmqProxySubscriptionBehavior.FORCE == wmqTopic
				.getProxySubscriptionBehavior())
			pcfCmd.addParameter(199, 1);
		
		pcfCmd.addParameter(2029,
				wmqTopic.getClusterName());
	}

	@Override
    public String getDescription() {
        // getDescription falls back to a fixed label when the queue manager name is null, but
        // getSuccessMessage below concatenates it unchecked.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the Topic \"" + wmqTopic.getTopicName()
                    + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() +"\"";
        } else {
            return "Modify Topic with PCF";
        }
    }

	@Override
	protected String getSuccessMessage() {
		return "The Topic \"" + wmqTopic.getTopicName()
				+ "\" is modified on QueueManager \""
				+ wmqQmanager.getQueueManagerName() + "\"";
	}

}
