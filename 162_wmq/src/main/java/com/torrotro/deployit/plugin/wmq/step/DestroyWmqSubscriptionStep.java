package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqSubscriptions;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;

/**
 * Unlike the other destroy steps, this one refuses to run against a queue manager marked as MQ V6.
 */
public class DestroyWmqSubscriptionStep extends BaseWmqStep {

    /**
     * Stays null when the no-argument constructor is used, yet the parameter and message methods
     * dereference it.
     */
    private WmqSubscriptions wmqSubscriptions;

    /**
     * Default constructor.
     */
    public DestroyWmqSubscriptionStep() {
        // default constructor.
    }

    /**
     * * {@inheritDoc}
     */
    @Override
    protected void init() {
        // The version check runs before mqCommand is set. A V6 queue manager fails with
        // ResolutionException, and no command is chosen.
        if (wmqQmanager.getVersion() == WmqVersion.WMQ_60) {
            throw new ResolutionException("Subscription is not supported in MQV6");
        }
        // PCF command: delete subscription
        this.mqCommand = 179;
    }

    /**
	 * Instantiates a new DestroyWmqSubscriptionStep by using the Subscription name and QueueManager for deleting the Subscription
	 * 
	 * @param wmqSubscriptions
	 *            Subscription
	 * @param wmqQmanager
	 *            WmqQueueManager
	 */
    public DestroyWmqSubscriptionStep(WmqSubscriptions wmqSubscriptions, WmqQueueManager wmqQmanager) {
        this.wmqSubscriptions = wmqSubscriptions;
        // init reads the version from this field, so it must be set before init runs.
        this.wmqQmanager = wmqQmanager;
    }

    /**
     * Sets the parameters {@inheritDoc}
     */
    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        // subscription name parameter
        pcfCmd.addParameter(3152, wmqSubscriptions.getSubscriptionName());
    }

    /**
     * Gets the description. Example: deleting a Subscription "pub/Sub_qa_stub_queue_08a4" {@inheritDoc}
     */
    @Override
    public String getDescription() {
        // Without a queue manager name, the fallback text omits the subscription name.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Deleting subscription \"" + wmqSubscriptions.getSubscriptionName() + "\" from QueueManager \""
                    + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Deleting subscription with PCF";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSuccessMessage() {
        // There is no null check, so a null queue manager name prints as the text null.
        return "The Subscription \"" + wmqSubscriptions.getSubscriptionName()
                + "\" is deleted from QueueManager \"" + wmqQmanager.getQueueManagerName()
                + "\"";
    }
}
