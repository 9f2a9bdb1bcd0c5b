/*
 * Builds an IBM MQ PCF command that creates a cluster-sender channel on a queue manager from the
 * settings held in a WmqClusterSenderChannel. The constructor keeps the channel settings and the
 * target queue manager. init picks the create-channel command code. setPCFMessageParameters copies
 * the settings onto the PCF message, mapping plugin enums to MQ constants and leaving out optional
 * strings that are blank. getDescription and getSuccessMessage build the step's texts from the
 * channel name and the queue manager name.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqClusterSenderChannel;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMCAType;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMonitoring;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelPropertyControl;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelStatisticTypes;
import com.torrotro.deployit.plugin.wmq.enums.WmqDataConversion;
import com.torrotro.deployit.plugin.wmq.enums.WmqHeaderCompression;
import com.torrotro.deployit.plugin.wmq.enums.WmqMessageCompression;
import com.torrotro.deployit.plugin.wmq.enums.WmqNonpersistentMessageSpeed;
import com.torrotro.deployit.plugin.wmq.enums.WmqTransmissionProtocolTypes;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;
import com.torrotro.deployit.plugin.wmq.utils.StringUtils;

/**
 * Step whose command code comes from init and whose parameters come from setPCFMessageParameters;
 * mqCommand and wmqQmanager are inherited from BaseWmqStep.
 */
public class CreateWmqClusterSenderChannelStep extends BaseWmqStep {
    /**
     * Source of every channel attribute read in setPCFMessageParameters, and of the channel name
     * used in the description and success texts.
     */
    public WmqClusterSenderChannel wmqClusterSenderChannel;

    /**
     * One-slot buffer for the message-compression list; every call to setPCFMessageParameters
     * overwrites slot 0 before adding it, so the value from an earlier call is never sent.
     */
    private int[] messageCompressionList = new int[1];

    /**
     * Stores the channel settings and assigns the inherited wmqQmanager, which getDescription,
     * getSuccessMessage and the version check in setPCFMessageParameters all read.
     */
    public CreateWmqClusterSenderChannelStep(WmqClusterSenderChannel wmqClusterSenderChannel, WmqQueueManager wmqQmanager) {
        this.wmqClusterSenderChannel = wmqClusterSenderChannel;
        this.wmqQmanager = wmqQmanager;
    }

    @Override
    protected void init() {
        // Only the command code is chosen here; the parameters are added separately in
        // setPCFMessageParameters.
        this.mqCommand = MQConstants.MQCMD_CREATE_CHANNEL;
    }

    /**
     * Adds the name and the fixed cluster-sender type first, then the other attributes; enum
     * settings that match no listed value, including null, fall to the final else branch of their
     * chain.
     */
    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        pcfCmd.addParameter(CMQCFC.MQCACH_CHANNEL_NAME, wmqClusterSenderChannel.getChannelName());
        pcfCmd.addParameter(MQConstants.MQIACH_CHANNEL_TYPE, MQConstants.MQCHT_CLUSSDR);

        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getDescription())) {
            pcfCmd.addParameter(CMQCFC.MQCACH_DESC, wmqClusterSenderChannel.getDescription());
        }

        // The enums are compared with ==, so a null transport type matches no branch and is sent
        // as TCP, the same as an explicit TCP choice.
        if (WmqTransmissionProtocolTypes.LU6 == wmqClusterSenderChannel.getTransportType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, MQConstants.MQXPT_LU62);
        } else if (WmqTransmissionProtocolTypes.NET_BIOS == wmqClusterSenderChannel.getTransportType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, MQConstants.MQXPT_NETBIOS);
        } else if (WmqTransmissionProtocolTypes.SPX == wmqClusterSenderChannel.getTransportType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, MQConstants.MQXPT_SPX);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, MQConstants.MQXPT_TCP);
        }

        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getConnectionName())) {
            pcfCmd.addParameter(CMQCFC.MQCACH_CONNECTION_NAME, wmqClusterSenderChannel.getConnectionName());
        }

        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getLocalCommunicationAddress())) {
            pcfCmd.addParameter(CMQCFC.MQCACH_LOCAL_ADDRESS, wmqClusterSenderChannel.getLocalCommunicationAddress());
        }

        // Header compression is sent as a one-element int list: 8 for SYSTEM and 0 for any other
        // value, including null.
        if (WmqHeaderCompression.SYSTEM == wmqClusterSenderChannel.getHeaderCompression()) {
        	int[] list = {8};
        	pcfCmd.addParameter(MQConstants.MQIACH_HDR_COMPRESSION, list);
        } else {
        	int[] list = {0};
            pcfCmd.addParameter(MQConstants.MQIACH_HDR_COMPRESSION, list);
        }

        // The keep-alive interval is only sent when it lies from 0 to 99999; for example 300 is
        // sent, while -1 or 100000 leaves the parameter out.
        if ((wmqClusterSenderChannel.getKeepAliveInterval() > -1) && (wmqClusterSenderChannel.getKeepAliveInterval() <= 99999)) {
            pcfCmd.addParameter(CMQCFC.MQIACH_KEEP_ALIVE_INTERVAL, wmqClusterSenderChannel.getKeepAliveInterval());
        }

        pcfCmd.addParameter(CMQCFC.MQIACH_HB_INTERVAL, wmqClusterSenderChannel.getHeartBeatInterval());

        pcfCmd.addParameter(CMQCFC.MQIACH_MAX_MSG_LENGTH, wmqClusterSenderChannel.getMaximumMessageLength());

        // Any wrap value below 100, including 0 or a negative number, is replaced by 999999999;
        // for example 50 sends 999999999, while 5000 sends 5000 through the else branch.
        if (wmqClusterSenderChannel.getSequenceNumberWrap() < 100) {
            pcfCmd.addParameter(CMQCFC.MQIACH_SEQUENCE_NUMBER_WRAP, 999999999);
        } else if (wmqClusterSenderChannel.getSequenceNumberWrap() != 0) {
            pcfCmd.addParameter(CMQCFC.MQIACH_SEQUENCE_NUMBER_WRAP, wmqClusterSenderChannel.getSequenceNumberWrap());
        }

        // Only one compression algorithm is ever sent; RLE, ZLIBFAST and ZLIBHIGH map to their MQ
        // constants, and any other value becomes MQCOMPRESS_NONE.
        if (WmqMessageCompression.RLE == wmqClusterSenderChannel.getMessageCompression()) {
            messageCompressionList[0] = (MQConstants.MQCOMPRESS_RLE);
            pcfCmd.addParameter(MQConstants.MQIACH_MSG_COMPRESSION, messageCompressionList);
        } else if (WmqMessageCompression.ZLIBFAST == wmqClusterSenderChannel.getMessageCompression()) {
            messageCompressionList[0] = (MQConstants.MQCOMPRESS_ZLIBFAST);
            pcfCmd.addParameter(MQConstants.MQIACH_MSG_COMPRESSION, messageCompressionList);
        } else if (WmqMessageCompression.ZLIBHIGH == wmqClusterSenderChannel.getMessageCompression()) {
            messageCompressionList[0] = (MQConstants.MQCOMPRESS_ZLIBHIGH);
            pcfCmd.addParameter(MQConstants.MQIACH_MSG_COMPRESSION, messageCompressionList);
        } else {
            messageCompressionList[0] = (MQConstants.MQCOMPRESS_NONE);
            pcfCmd.addParameter(MQConstants.MQIACH_MSG_COMPRESSION, messageCompressionList);
        }

        // Only NORMAL gives normal speed; every other value, including null, is sent as fast.
        if (WmqNonpersistentMessageSpeed.NORMAL == wmqClusterSenderChannel.getNonPersistentMessageSpeed()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_NPM_SPEED, MQConstants.MQNPMS_NORMAL);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_NPM_SPEED, MQConstants.MQNPMS_FAST);
        }

        pcfCmd.addParameter(CMQCFC.MQIACH_BATCH_SIZE, wmqClusterSenderChannel.getBatchSize());

        pcfCmd.addParameter(CMQCFC.MQIACH_BATCH_INTERVAL, wmqClusterSenderChannel.getBatchInterval());

        pcfCmd.addParameter(CMQCFC.MQIACH_DISC_INTERVAL, wmqClusterSenderChannel.getDisconnectInterval());

        // Sender conversion is requested only for CONVERSION; otherwise no sender conversion is
        // sent.
        if (WmqDataConversion.CONVERSION == wmqClusterSenderChannel.getDataConversion()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_DATA_CONVERSION, MQConstants.MQCDC_SENDER_CONVERSION);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_DATA_CONVERSION, MQConstants.MQCDC_NO_SENDER_CONVERSION);
        }

        pcfCmd.addParameter(CMQCFC.MQIACH_BATCH_HB, wmqClusterSenderChannel.getBatchHeartBeatInterval());

        // Property control is left out entirely when the queue manager is WMQ_60; on other
        // versions ALL and NONE map directly, and anything else becomes compatibility mode.
        if (wmqQmanager.getVersion() != WmqVersion.WMQ_60) {
            if (WmqChannelPropertyControl.ALL == wmqClusterSenderChannel.getPropertyControl()) {
                pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL, MQConstants.MQPROP_ALL);
            } else if (WmqChannelPropertyControl.NONE == wmqClusterSenderChannel.getPropertyControl()) {
                pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL, MQConstants.MQPROP_NONE);
            } else {
                pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL, MQConstants.MQPROP_COMPATIBILITY);
            }
        }


        // Cluster name and cluster namelist are each sent only when not blank, so either one, both
        // or neither can appear on the message.
        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getClusterName())) {
            pcfCmd.addParameter(MQConstants.MQCA_CLUSTER_NAME, wmqClusterSenderChannel.getClusterName());
        }

        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getClusterNamelist())) {
            pcfCmd.addParameter(MQConstants.MQCA_CLUSTER_NAMELIST, wmqClusterSenderChannel.getClusterNamelist());
        }

        // Workload rank, priority and weight are always sent with whatever integer the settings
        // hold; no range check is made here.
        pcfCmd.addParameter(CMQCFC.MQIACH_CLWL_CHANNEL_RANK, wmqClusterSenderChannel.getClusterWorkloadChannelRank());

        pcfCmd.addParameter(CMQCFC.MQIACH_CLWL_CHANNEL_PRIORITY, wmqClusterSenderChannel.getClusterWorkloadChannelPriority());

        pcfCmd.addParameter(CMQCFC.MQIACH_CLWL_CHANNEL_WEIGHT, wmqClusterSenderChannel.getClusterWorkloadChannelWeight());

        // The MCA user id is sent only when it is not blank.
        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getMcaUserID())) {
            pcfCmd.addParameter(CMQCFC.MQCACH_MCA_USER_ID, wmqClusterSenderChannel.getMcaUserID());
        }

        // Only THREAD selects thread mode; all other values give process mode.
        if (WmqChannelMCAType.THREAD == wmqClusterSenderChannel.getMcaType()) {
            pcfCmd.addParameter(MQConstants.MQIACH_MCA_TYPE, MQConstants.MQMCAT_THREAD);
        } else {
            pcfCmd.addParameter(MQConstants.MQIACH_MCA_TYPE, MQConstants.MQMCAT_PROCESS);
        }

        // Exit names and their user data are given as one comma-separated string and split into a
        // string-array parameter; for example "exitA,exitB" becomes two entries.
        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getSendExit())) {
            String[] sendExitList = (StringUtils.split(wmqClusterSenderChannel.getSendExit(), ","));
            pcfCmd.addParameter(CMQCFC.MQCACH_SEND_EXIT_NAME, sendExitList);
        }

        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getSendExitUserData())) {
            String[] sendExitUserDataList = (StringUtils.split(wmqClusterSenderChannel.getSendExitUserData(), ","));
            pcfCmd.addParameter(CMQCFC.MQCACH_SEND_EXIT_USER_DATA, sendExitUserDataList);
        }

        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getReceiveExit())) {
            String[] receiveExitList = (StringUtils.split(wmqClusterSenderChannel.getReceiveExit(), ","));
            pcfCmd.addParameter(CMQCFC.MQCACH_RCV_EXIT_NAME, receiveExitList);
        }

        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getReceiveExitUserData())) {
            String[] receiveExitUserDataList = (StringUtils.split(wmqClusterSenderChannel.getReceiveExitUserData(), ","));
            pcfCmd.addParameter(CMQCFC.MQCACH_RCV_EXIT_USER_DATA, receiveExitUserDataList);
        }

        // Unlike the send, receive and message exits, the security exit and its user data are sent
        // as single strings without splitting.
        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getSecurityExit())) {
            pcfCmd.addParameter(CMQCFC.MQCACH_SEC_EXIT_NAME, wmqClusterSenderChannel.getSecurityExit());
        }

        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getSecurityExitUserData())) {
            pcfCmd.addParameter(CMQCFC.MQCACH_SEC_EXIT_USER_DATA, wmqClusterSenderChannel.getSecurityExitUserData());
        }

        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getMessageExitName())) {
            String[] messageExitList = (StringUtils.split(wmqClusterSenderChannel.getMessageExitName(), ","));
            pcfCmd.addParameter(CMQCFC.MQCACH_MSG_EXIT_NAME, messageExitList);
        }

        if (StringUtils.isNotBlank(wmqClusterSenderChannel.getMessageExitUserData())) {
            String[] messageExitUserList = (StringUtils.split(wmqClusterSenderChannel.getMessageExitUserData(), ","));
            pcfCmd.addParameter(CMQCFC.MQCACH_MSG_EXIT_USER_DATA, messageExitUserList);
        }

        // Short and long retry counts and intervals are always sent as given.
        pcfCmd.addParameter(CMQCFC.MQIACH_SHORT_RETRY, wmqClusterSenderChannel.getShortRetryCount());

        pcfCmd.addParameter(CMQCFC.MQIACH_SHORT_TIMER, wmqClusterSenderChannel.getShortRetryInterval());

        pcfCmd.addParameter(CMQCFC.MQIACH_LONG_RETRY, wmqClusterSenderChannel.getLongRetryCount());

        pcfCmd.addParameter(CMQCFC.MQIACH_LONG_TIMER, wmqClusterSenderChannel.getLongRetryInterval());

        // Monitoring maps HIGH, LOW, MEDIUM and OFF to their MQMON constants; any other value,
        // including null, defers to the queue manager setting.
        if (WmqChannelMonitoring.HIGH == wmqClusterSenderChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(MQConstants.MQIA_MONITORING_CHANNEL, MQConstants.MQMON_HIGH);
        } else if (WmqChannelMonitoring.LOW == wmqClusterSenderChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(MQConstants.MQIA_MONITORING_CHANNEL, MQConstants.MQMON_LOW);
        } else if (WmqChannelMonitoring.MEDIUM == wmqClusterSenderChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(MQConstants.MQIA_MONITORING_CHANNEL, MQConstants.MQMON_MEDIUM);
        } else if (WmqChannelMonitoring.OFF == wmqClusterSenderChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(MQConstants.MQIA_MONITORING_CHANNEL, MQConstants.MQMON_OFF);
        } else {
            pcfCmd.addParameter(MQConstants.MQIA_MONITORING_CHANNEL, MQConstants.MQMON_Q_MGR);
        }

        // Channel statistics reuse the same MQMON constants as monitoring, with the same
        // queue-manager default for unmatched values.
        if (WmqChannelStatisticTypes.HIGH == wmqClusterSenderChannel.getChannelStatistics()) {
            pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_CHANNEL, MQConstants.MQMON_HIGH);
        } else if (WmqChannelStatisticTypes.LOW == wmqClusterSenderChannel.getChannelStatistics()) {
            pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_CHANNEL, MQConstants.MQMON_LOW);
        } else if (WmqChannelStatisticTypes.MEDIUM == wmqClusterSenderChannel.getChannelStatistics()) {
            pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_CHANNEL, MQConstants.MQMON_MEDIUM);
        } else if (WmqChannelStatisticTypes.OFF == wmqClusterSenderChannel.getChannelStatistics()) {
            pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_CHANNEL, MQConstants.MQMON_OFF);
        } else {
            pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_CHANNEL, MQConstants.MQMON_Q_MGR);
        }

        // The cipher spec is sent as the toString form of the configured value, and only when one
        // is set.
        if(wmqClusterSenderChannel.getSslCipherSpecification() != null) {
            pcfCmd.addParameter(CMQCFC.MQCACH_SSL_CIPHER_SPEC, wmqClusterSenderChannel.getSslCipherSpecification().toString());
        }
    }

    /**
     * Falls back to a generic text when the queue manager has no name, so the quoted names appear
     * only when a name is known.
     */
    @Override
    public String getDescription() {
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating ClusterSenderChannel \"" + wmqClusterSenderChannel.getChannelName() + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Creating ClusterSenderChannel Step";
        }
    }

    /**
     * Builds the completion text from the channel name and the queue manager name without a null
     * check.
     */
    @Override
    protected String getSuccessMessage() {
        return "The ClusterSenderChannel \"" + wmqClusterSenderChannel.getChannelName() + "\" is created on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }
}
