/*
 * Modifies an existing subscription. init rejects WMQ_60 queue managers and sets the command code,
 * and setPCFMessageParameters replaces the creation step's parameter set with one built from the
 * subscription's name, property and user id modes, user data, application identity, priority and
 * expiry. Enum values are mapped to integers one branch at a time, and a value with no matching
 * branch adds no parameter.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqSubscriptions;
import com.torrotro.deployit.plugin.wmq.enums.WmqProperties;
import com.torrotro.deployit.plugin.wmq.enums.WmqVariableUserId;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;
import com.torrotro.deployit.plugin.wmq.utils.WmqHelper;

public class ModifyWmqSubscriptionStep extends CreateWmqSubscriptionStep {
	@Override
	protected void init() {

		// Subscriptions are refused for a version 6 queue manager by throwing ResolutionException,
		// before the command code is set.
		if (wmqQmanager.getVersion() == WmqVersion.WMQ_60)
			throw new ResolutionException("Subscription is not supported in MQV6");

		mqCommand = 178;
	}

	public ModifyWmqSubscriptionStep(WmqSubscriptions wmqSubscriptions,
			WmqQueueManager wmqQManager) {
		super(wmqSubscriptions, wmqQManager);
	}

	@Override
	public void setPCFMessageParameters(PCFMessage pcfCmd) {
		// The subscription name is the first parameter added; this override adds no topic or
		// destination parameters.
		pcfCmd.addParameter(3152,
				wmqSubscriptions.getSubscriptionName());
		if (WmqProperties.COMPATABILITY == wmqSubscriptions.getProperties())
			pcfCmd.addParameter(1271, 1);
		else if (WmqProperties.NONE == wmqSubscriptions.getProperties())
			pcfCmd.addParameter(1271, 0);
		else if (WmqProperties.RFH2 == wmqSubscriptions.getProperties())
			pcfCmd.addParameter(1271, 2);
		if (WmqVariableUserId.ANY == wmqSubscriptions.getVariableUserId())
			pcfCmd.addParameter(1277, 2);
		else if (WmqVariableUserId.FIXED == wmqSubscriptions
				.getVariableUserId())
			pcfCmd.addParameter(1277, 1);

		pcfCmd.addParameter(3159, wmqSubscriptions.getUserData());
		pcfCmd.addParameter(3135, wmqSubscriptions.getApplicationIdentity());
		setPriorityValue(pcfCmd);
		// An expiry of 0 is treated as not given, so no expiry parameter is added.
		if (wmqSubscriptions.getExpiry() != 0)
			pcfCmd.addParameter(1244, wmqSubscriptions.getExpiry());

	}

	private void setPriorityValue(PCFMessage pcfCmd) {
		// A set priority is turned into an int by WmqHelper from its string form; without one, -3
		// is sent.
		if (wmqSubscriptions.getPublishPriority() != null) {
			int priorityValue = WmqHelper.getSubscriptionPriority(wmqSubscriptions.getPublishPriority().toString());
			pcfCmd.addParameter(1283, priorityValue);
		} else
			pcfCmd.addParameter(1283, -3);

	}
	
    @Override
    public String getDescription() {
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Modifying the Subscriptions \"" + wmqSubscriptions.getSubscriptionName()
                    + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() +"\"";
        } else {
            return "Modify Subscriptions with PCF";
        }
    }

	@Override
	protected String getSuccessMessage() {
		return "The Subscriptions \"" + wmqSubscriptions.getSubscriptionName()
				+ "\" is modified on QueueManager \""
				+ wmqQmanager.getQueueManagerName() + "\"";
	}

}
