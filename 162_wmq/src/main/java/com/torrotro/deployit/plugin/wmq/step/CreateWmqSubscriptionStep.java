/*
 * Builds the PCF request that creates a topic subscription on a queue manager. For WMQ_60 queue
 * managers, init throws ResolutionException before any command code is set; otherwise it stores
 * the code in the inherited mqCommand field. setPCFMessageParameters copies the subscription's
 * names and strings directly and maps its enum settings to integer codes. A parameter driven by an
 * enum is added only when one of the listed values matches, and the priority mapping is handed to
 * WmqHelper through setPriorityValue.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqSubscriptions;
import com.torrotro.deployit.plugin.wmq.enums.WmqDestinationClass;
import com.torrotro.deployit.plugin.wmq.enums.WmqProperties;
import com.torrotro.deployit.plugin.wmq.enums.WmqSScope;
import com.torrotro.deployit.plugin.wmq.enums.WmqVariableUserId;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;
import com.torrotro.deployit.plugin.wmq.enums.WmqWildCardUsage;
import com.torrotro.deployit.plugin.wmq.utils.WmqHelper;

public class CreateWmqSubscriptionStep extends BaseWmqStep {

    /**
     * Subscription definition read by setPCFMessageParameters and by both text methods.
     */
    public WmqSubscriptions wmqSubscriptions;

    public CreateWmqSubscriptionStep(WmqSubscriptions wmqSubscriptions, WmqQueueManager wmqQmanager) {
        this.wmqSubscriptions = wmqSubscriptions;
        this.wmqQmanager = wmqQmanager;
    }

    @Override
    protected void init() {
        if (this.wmqQmanager.getVersion() == WmqVersion.WMQ_60) {
            throw new ResolutionException("Subscription is not supported in MQV6");
        }

        mqCommand = 177;
    }

    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {

        pcfCmd.addParameter(3152, wmqSubscriptions.getSubscriptionName());
        pcfCmd.addParameter(2092, wmqSubscriptions.getTopicName());
        pcfCmd.addParameter(2094, wmqSubscriptions.getTopicString());
        // The destination queue manager and name are sent only for PROVIDED destinations, so
        // MANAGED or null sends neither.
        if (WmqDestinationClass.PROVIDED == wmqSubscriptions.getDestinationClass()) {
            pcfCmd.addParameter(3153,
                    wmqSubscriptions.getDestinationQueueManager());
            pcfCmd.addParameter(3154, wmqSubscriptions
                    .getDestinationName());
        }

        // QUEUE_MANAGER sends 1 and ALL sends 2; any other value, null included, adds no scope
        // parameter at all.
        if (WmqSScope.QUEUE_MANAGER == wmqSubscriptions.getScope()) {
            pcfCmd.addParameter(1275, 1);
        } else if (WmqSScope.ALL == wmqSubscriptions.getScope()) {
            pcfCmd.addParameter(1275, 2);
        }

        // PROVIDED sends 2 and MANAGED 1; a null class adds nothing here, just as it skipped the
        // destination fields above.
        if (WmqDestinationClass.PROVIDED == wmqSubscriptions.getDestinationClass()) {
            pcfCmd.addParameter(1273, 2);
        } else if (WmqDestinationClass.MANAGED == wmqSubscriptions.getDestinationClass()) {
            pcfCmd.addParameter(1273, 1);
        }

        // COMPATABILITY, NONE and RFH2 map to 1, 0 and 2, with nothing sent for any other value.
        if (WmqProperties.COMPATABILITY == wmqSubscriptions.getProperties()) {
            pcfCmd.addParameter(1271, 1);
        } else if (WmqProperties.NONE == wmqSubscriptions.getProperties()) {
            pcfCmd.addParameter(1271, 0);
        } else if (WmqProperties.RFH2 == wmqSubscriptions.getProperties()) {
            pcfCmd.addParameter(1271, 2);
        }

        pcfCmd.addParameter(3160, wmqSubscriptions.getSelector());

        // ANY sends 2 and FIXED sends 1, with nothing sent for other values.
        if (WmqVariableUserId.ANY == wmqSubscriptions.getVariableUserId()) {
            pcfCmd.addParameter(1277, 2);
        } else if (WmqVariableUserId.FIXED == wmqSubscriptions.getVariableUserId()) {
            pcfCmd.addParameter(1277, 1);
        }

        pcfCmd.addParameter(3159, wmqSubscriptions.getUserData());
        pcfCmd.addParameter(3135,
                wmqSubscriptions.getApplicationIdentity());
        setPriorityValue(pcfCmd);
        if (WmqWildCardUsage.TOPIC_LEVEL_WILDCARD == wmqSubscriptions.getWildCardUsage()) {
            pcfCmd.addParameter(1288, 2);
        } else if (WmqWildCardUsage.CHARACTER_LEVEL_WILDCARD == wmqSubscriptions
                .getWildCardUsage()) {
            pcfCmd.addParameter(1288, 1);
        }

        pcfCmd.addParameter(1307, wmqSubscriptions.getSubscriptionLevel());
        // An expiry of 0 is treated as unset and left out; any other value, negative included, is
        // sent as is.
        if (wmqSubscriptions.getExpiry() != 0) {
            pcfCmd.addParameter(1244, wmqSubscriptions.getExpiry());
        }
    }

    /**
     * Converts the publish priority through WmqHelper using its toString text; a null priority
     * sends -3 without calling the helper.
     */
    private void setPriorityValue(PCFMessage pcfCmd) {
        if (wmqSubscriptions.getPublishPriority() != null) {
            int priorityValue = WmqHelper.getSubscriptionPriority(wmqSubscriptions
                    .getPublishPriority().toString());
            pcfCmd.addParameter(1283, priorityValue);
        } else {
            pcfCmd.addParameter(1283, -3);
        }
    }

    @Override
    public String getDescription() {
        // Without a queue manager name, a generic label is returned instead.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating Subscription \"" + wmqSubscriptions.getSubscriptionName()
                    + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        }
        return "Creating Subscription Step";
    }

    @Override
    protected String getSuccessMessage() {
        return "The Subscription \"" + wmqSubscriptions.getSubscriptionName()
                + "\" is created on QueueManager" + "\""
                + wmqQmanager.getQueueManagerName() + "\"";
    }

}
