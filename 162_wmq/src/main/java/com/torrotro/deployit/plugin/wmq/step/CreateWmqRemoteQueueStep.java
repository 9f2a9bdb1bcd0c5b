/*
 * Turns a WmqRemoteQueue configuration item into the parameters of a PCF command with code 11 that
 * defines a remote queue on a queue manager. The constructor stores both objects, and init sets
 * the inherited mqCommand field. setPCFMessageParameters adds the queue attributes to a PCFMessage
 * supplied by the caller. It throws MQPluginException when both a cluster name and a cluster
 * namelist are set.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqRemoteQueue;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultBindType;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultPersistence;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultPutResponseType;
import com.torrotro.deployit.plugin.wmq.enums.WmqPutMessage;
import com.torrotro.deployit.plugin.wmq.enums.WmqScope;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;
import com.torrotro.deployit.plugin.wmq.utils.MQPluginException;
import com.torrotro.deployit.plugin.wmq.utils.StringUtils;

/**
 * create Remote queue by executing PCF command.
 */

public class CreateWmqRemoteQueueStep extends BaseWmqStep {

    /**
     * Every attribute written into the request is read from this item, which is public and
     * mutable.
     */
    public WmqRemoteQueue wmqRemoteQueue;

    /**
     * Only the command code is set here; the parameters are added in setPCFMessageParameters.
     */
    @Override
    protected void init() {
        // create queue
        mqCommand = 11;

    }

    public CreateWmqRemoteQueueStep(WmqRemoteQueue wmqRemoteQueue, WmqQueueManager wmqQmanager) {
        this.wmqRemoteQueue = wmqRemoteQueue;
        this.wmqQmanager = wmqQmanager;

    }

    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) throws MQPluginException {

        // The queue name, the queue type, the remote queue name and the remote queue manager name
        // are always added, with no null or blank checks.
        pcfCmd.addParameter(2016, wmqRemoteQueue.getQueueName());

        // queue type: remote
        pcfCmd.addParameter(20, 6);

        pcfCmd.addParameter(2018, wmqRemoteQueue.getRemoteQueue());

        pcfCmd.addParameter(2017, wmqRemoteQueue.getRemoteQueueManager());
        // Persistence, put inhibition, scope and bind type add a parameter only for their listed
        // enum values; a null or other value leaves that parameter out.
        if (WmqDefaultPersistence.PERSISTENT == wmqRemoteQueue.getDefaultPersistence()) {
            pcfCmd.addParameter(5, 1);
        } else if (WmqDefaultPersistence.NOT_PERSISTENT == wmqRemoteQueue.getDefaultPersistence()) {
            pcfCmd.addParameter(5, 0);
        }
        if (WmqPutMessage.ALLOWED == wmqRemoteQueue.getPutMessages()) {
            pcfCmd.addParameter(10, 0);
        } else if (WmqPutMessage.INHIBITED == wmqRemoteQueue.getPutMessages()) {
            pcfCmd.addParameter(10, 1);
        }

        // Null and empty descriptions are skipped, but a whitespace-only one is still sent,
        // because the check compares only against "".
        if ((wmqRemoteQueue.getDescription() != null) && (!"".equals(wmqRemoteQueue.getDescription()))) {
            pcfCmd.addParameter(2013, wmqRemoteQueue.getDescription());
        }

        // The default priority is forwarded with no range check.
        pcfCmd.addParameter(6, wmqRemoteQueue.getDefaultPriority());
        if (WmqScope.QUEUE_MANAGER == wmqRemoteQueue.getScope()) {
            pcfCmd.addParameter(45, 1);
        } else if (WmqScope.CELL == wmqRemoteQueue.getScope()) {
            pcfCmd.addParameter(45, 2);
        }
        // The put response type is sent only when the queue manager version is not WMQ_60, and a
        // null version also passes this test.
        if (wmqQmanager.getVersion() != WmqVersion.WMQ_60) {
            if (WmqDefaultPutResponseType.SYNCHRONOUS == wmqRemoteQueue.getDefaultPutResponseType()) {
                pcfCmd.addParameter(184, 1);
            } else if (WmqDefaultPutResponseType.ASYNCHRONOUS == wmqRemoteQueue.getDefaultPutResponseType()) {
                pcfCmd.addParameter(184, 2);
            }
        }

        // The transmission queue follows the same null-or-empty rule as the description.
        if ((wmqRemoteQueue.getTransmissionQueue() != null) && (!"".equals(wmqRemoteQueue.getTransmissionQueue()))) {
            pcfCmd.addParameter(2024, wmqRemoteQueue.getTransmissionQueue());
        }
        if (WmqDefaultBindType.ON_OPEN == wmqRemoteQueue.getDefaultBindType()) {
            pcfCmd.addParameter(61, 0);
        } else if (WmqDefaultBindType.NOT_FIXED == wmqRemoteQueue.getDefaultBindType()) {
            pcfCmd.addParameter(61, 1);
        }

        // The conflict check tests for null, while the additions below test with isNotBlank. A
        // non-null but blank cluster name together with a namelist therefore still throws.
        if ((wmqRemoteQueue.getClusterName() != null) && (wmqRemoteQueue.getClusterNamelist() != null)) {
            throw new MQPluginException("Clustername and Cluster Namelist both should not be given at a time in CI");
        } else {
            if (StringUtils.isNotBlank(wmqRemoteQueue.getClusterName())) {
                pcfCmd.addParameter(2029, wmqRemoteQueue.getClusterName());
            }

            if (StringUtils.isNotBlank(wmqRemoteQueue.getClusterNamelist())) {
                pcfCmd.addParameter(2030, wmqRemoteQueue.getClusterNamelist());
            }

        }

        // Cluster workload rank and priority are always added, even when no cluster name or
        // namelist is configured.
        pcfCmd.addParameter(95, wmqRemoteQueue.getClwlQueueRank());

        pcfCmd.addParameter(96, wmqRemoteQueue.getClwlQueuePriority());

    }

    /**
     * A generic text is used when the queue manager name is null.
     */
    @Override
    public String getDescription() {
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating RemoteQueue \"" + wmqRemoteQueue.getQueueName() + "\" on QueueManager " + "\"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Creating RemoteQueue Step";
        }

    }

    /**
     * The queue manager name is concatenated without a null check, so it appears as "null" when
     * absent.
     */
    @Override
    protected String getSuccessMessage() {
        return "The RemoteQueue \"" + wmqRemoteQueue.getQueueName() + "\" is created on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }

}
