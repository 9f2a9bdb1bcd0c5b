/*
 * Builds the PCF create-channel request for a sender channel, taking every attribute from a
 * WmqSenderChannel settings object. The constructor stores the channel settings and the target
 * queue manager. init sets the inherited command code to create-channel. setPCFMessageParameters
 * adds the channel attributes to a supplied PCFMessage, turning each plugin enum into its MQ
 * constant and using a fixed default when a value matches no case. getDescription and
 * getSuccessMessage build progress text from the channel and queue manager names.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.constants.CMQXC;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqSenderChannel;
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

public class CreateWmqSenderChannelStep extends BaseWmqStep {

    /**
     * Channel settings read by every method below. The field is public and not final, so it can be
     * replaced after construction; any message built afterwards reads the new object.
     */
    public WmqSenderChannel wmqSenderChannel;
    
    public CreateWmqSenderChannelStep(WmqSenderChannel wmqSenderChannel, WmqQueueManager wmqQmanager) {
        this.wmqSenderChannel = wmqSenderChannel;
        // wmqQmanager is inherited from BaseWmqStep. Its version decides whether property control
        // is sent, and its name appears in the step texts.
        this.wmqQmanager = wmqQmanager;
    }
    
    @Override
    protected void init() {
        // Only the command code is chosen here. All channel attributes are added later, in
        // setPCFMessageParameters.
        mqCommand = CMQCFC.MQCMD_CREATE_CHANNEL;
    }
    
    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        
        // mandatory parameters
        pcfCmd.addParameter(CMQCFC.MQCACH_CHANNEL_NAME,  wmqSenderChannel.getChannelName());
        // Channel name and type are always added. The type is fixed to sender, whatever the
        // settings object holds.
        pcfCmd.addParameter(CMQCFC.MQIACH_CHANNEL_TYPE,  CMQXC.MQCHT_SENDER);

        // optional parameters
        if(StringUtils.isNotBlank(wmqSenderChannel.getDescription())) pcfCmd.addParameter(CMQCFC.MQCACH_DESC, wmqSenderChannel.getDescription());
        
        // LU6, NET_BIOS and SPX map to their MQ protocol constants. Any other value, null
        // included, falls through to TCP.
        if (WmqTransmissionProtocolTypes.LU6 == wmqSenderChannel.getTransportType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, CMQXC.MQXPT_LU62);
        } else if(WmqTransmissionProtocolTypes.NET_BIOS == wmqSenderChannel.getTransportType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, CMQXC.MQXPT_NETBIOS);
        } else if(WmqTransmissionProtocolTypes.SPX == wmqSenderChannel.getTransportType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, CMQXC.MQXPT_SPX);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, CMQXC.MQXPT_TCP);
        }
        
        // Connection name and local address are skipped when blank. The transmission queue name is
        // always added, whatever its value.
        if(StringUtils.isNotBlank(wmqSenderChannel.getConnectionName())) pcfCmd.addParameter(CMQCFC.MQCACH_CONNECTION_NAME, wmqSenderChannel.getConnectionName());
        pcfCmd.addParameter(CMQCFC.MQCACH_XMIT_Q_NAME, wmqSenderChannel.getTransmissionQueue());
        if(StringUtils.isNotBlank(wmqSenderChannel.getLocalCommunicationAddress())) pcfCmd.addParameter(CMQCFC.MQCACH_LOCAL_ADDRESS, wmqSenderChannel.getLocalCommunicationAddress());
        
        // Header compression is sent as a one-element int list. Only SYSTEM turns it on; anything
        // else, null included, sends NONE.
        if (WmqHeaderCompression.SYSTEM == wmqSenderChannel.getHeaderCompression()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_HDR_COMPRESSION, new int[]{CMQXC.MQCOMPRESS_SYSTEM});
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_HDR_COMPRESSION, new int[]{CMQXC.MQCOMPRESS_NONE});
        }
        
        // Keep-alive is sent only for values 0 through 99999. For example, -1 or 100000 leaves the
        // attribute out of the message entirely.
        if(wmqSenderChannel.getKeepAliveInterval() > -1 && wmqSenderChannel.getKeepAliveInterval() <= 99999) {
            pcfCmd.addParameter(CMQCFC.MQIACH_KEEP_ALIVE_INTERVAL, wmqSenderChannel.getKeepAliveInterval());
        }
        
        // Heartbeat interval and maximum message length are passed exactly as stored, with no
        // range check here.
        pcfCmd.addParameter(CMQCFC.MQIACH_HB_INTERVAL, wmqSenderChannel.getHeartBeatInterval());
        pcfCmd.addParameter(CMQCFC.MQIACH_MAX_MSG_LENGTH, wmqSenderChannel.getMaximumMessageLength());
        
        // Any wrap value under 100, including 0 and negatives, is replaced by 999999999. For
        // example, 50 sends 999999999, while 5000 sends 5000 unchanged.
        if(wmqSenderChannel.getSequenceNumberWrap() < 100){
            pcfCmd.addParameter(CMQCFC.MQIACH_SEQUENCE_NUMBER_WRAP, 999999999);
        } else if(wmqSenderChannel.getSequenceNumberWrap() != 0) {
            pcfCmd.addParameter(CMQCFC.MQIACH_SEQUENCE_NUMBER_WRAP, wmqSenderChannel.getSequenceNumberWrap());
        }
        
        // A single-element list is built once and every branch fills its one slot. RLE, ZLIBFAST
        // and ZLIBHIGH map to their constants; any other value, null included, sends NONE.
        int[] messageCompressionList = new int[1];
        if(WmqMessageCompression.RLE == wmqSenderChannel.getMessageCompression()) {
            messageCompressionList[0] = CMQXC.MQCOMPRESS_RLE;
            pcfCmd.addParameter(CMQCFC.MQIACH_MSG_COMPRESSION, messageCompressionList);
        } else if(WmqMessageCompression.ZLIBFAST == wmqSenderChannel.getMessageCompression()) {
            messageCompressionList[0] = CMQXC.MQCOMPRESS_ZLIBFAST;
            pcfCmd.addParameter(CMQCFC.MQIACH_MSG_COMPRESSION, messageCompressionList);
        } else if(WmqMessageCompression.ZLIBHIGH == wmqSenderChannel.getMessageCompression()) {
            messageCompressionList[0] = CMQXC.MQCOMPRESS_ZLIBHIGH;
            pcfCmd.addParameter(CMQCFC.MQIACH_MSG_COMPRESSION, messageCompressionList);
        } else {
            messageCompressionList[0] = CMQXC.MQCOMPRESS_NONE; 
            pcfCmd.addParameter(CMQCFC.MQIACH_MSG_COMPRESSION, messageCompressionList);
        }

        // Only NORMAL selects normal speed for non-persistent messages. Every other value, null
        // included, selects FAST.
        if (WmqNonpersistentMessageSpeed.NORMAL == wmqSenderChannel.getNonPersistentMessageSpeed()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_NPM_SPEED, CMQXC.MQNPMS_NORMAL);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_NPM_SPEED, CMQXC.MQNPMS_FAST);
        }
        
        // Batch size, batch interval and disconnect interval go out unchanged from the settings.
        pcfCmd.addParameter(CMQCFC.MQIACH_BATCH_SIZE, wmqSenderChannel.getBatchSize());
        pcfCmd.addParameter(CMQCFC.MQIACH_BATCH_INTERVAL, wmqSenderChannel.getBatchInterval());
        pcfCmd.addParameter(CMQCFC.MQIACH_DISC_INTERVAL, wmqSenderChannel.getDisconnectInterval());
        
        // Only CONVERSION turns on sender-side data conversion. Any other value, null included,
        // turns it off.
        if(WmqDataConversion.CONVERSION == wmqSenderChannel.getDataConversion()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_DATA_CONVERSION,CMQXC.MQCDC_SENDER_CONVERSION);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_DATA_CONVERSION,CMQXC.MQCDC_NO_SENDER_CONVERSION);
        }
        
        // Batch heartbeat interval is always added as stored.
        pcfCmd.addParameter(CMQCFC.MQIACH_BATCH_HB, wmqSenderChannel.getBatchHeartBeatInterval());

        // Property control is added only when the queue manager version is not WMQ_60. For other
        // versions, ALL and NONE map directly and anything else, null included, sends
        // COMPATIBILITY.
        if(wmqQmanager.getVersion() != WmqVersion.WMQ_60) {
            if (WmqChannelPropertyControl.ALL == wmqSenderChannel.getPropertyControl()) {
                pcfCmd.addParameter(CMQC.MQIA_PROPERTY_CONTROL, CMQC.MQPROP_ALL);
            } else if (WmqChannelPropertyControl.NONE == wmqSenderChannel.getPropertyControl()) {
                pcfCmd.addParameter(CMQC.MQIA_PROPERTY_CONTROL, CMQC.MQPROP_NONE);
            } else {
                pcfCmd.addParameter(CMQC.MQIA_PROPERTY_CONTROL, CMQC.MQPROP_COMPATIBILITY);
            }
        }
        
        // The MCA user ID is skipped when blank. The MCA type is THREAD only for THREAD and
        // PROCESS for every other value.
        if(StringUtils.isNotBlank(wmqSenderChannel.getMcaUserID())) pcfCmd.addParameter(CMQCFC.MQCACH_MCA_USER_ID, wmqSenderChannel.getMcaUserID());
        if (WmqChannelMCAType.THREAD == wmqSenderChannel.getMcaType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_MCA_TYPE, CMQXC.MQMCAT_THREAD);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_MCA_TYPE, CMQXC.MQMCAT_PROCESS);
        }
        
        // Send, receive and message exits and their user data each accept a comma-separated
        // string. The plugin's StringUtils splits it into an array, so "a,b" becomes two entries.
        // Blank input adds nothing.
        if(StringUtils.isNotBlank(wmqSenderChannel.getSendExit())) {
            String[] SendExitList = StringUtils.split(wmqSenderChannel.getSendExit(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_SEND_EXIT_NAME, SendExitList);
        }
        if(StringUtils.isNotBlank(wmqSenderChannel.getSendExitUserData())) {
            String[] SendExitUserDataList = StringUtils.split(wmqSenderChannel.getSendExitUserData(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_SEND_EXIT_USER_DATA, SendExitUserDataList);
        }
        if(StringUtils.isNotBlank(wmqSenderChannel.getReceiveExit())) {
            String[] ReceiveExitList = StringUtils.split(wmqSenderChannel.getReceiveExit(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_RCV_EXIT_NAME, ReceiveExitList);
        }
        if(StringUtils.isNotBlank(wmqSenderChannel.getReceiveExitUserData())) {
            String[] ReceiveExitUserDataList = StringUtils.split(wmqSenderChannel.getReceiveExitUserData(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_RCV_EXIT_USER_DATA, ReceiveExitUserDataList);
        }
        // The security exit and its user data are single values and are passed without splitting.
        if(StringUtils.isNotBlank(wmqSenderChannel.getSecurityExit())) pcfCmd.addParameter(CMQCFC.MQCACH_SEC_EXIT_NAME, wmqSenderChannel.getSecurityExit());
        if(StringUtils.isNotBlank(wmqSenderChannel.getSecurityExitUserData())) pcfCmd.addParameter(CMQCFC.MQCACH_SEC_EXIT_USER_DATA, wmqSenderChannel.getSecurityExitUserData());
        if(StringUtils.isNotBlank(wmqSenderChannel.getMessageExitName())) {
            String[] messageExitList = StringUtils.split(wmqSenderChannel.getMessageExitName(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_MSG_EXIT_NAME, messageExitList);
        }
        if(StringUtils.isNotBlank(wmqSenderChannel.getMessageExitUserData())) {
            String[] messageExitUserList = StringUtils.split(wmqSenderChannel.getMessageExitUserData(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_MSG_EXIT_USER_DATA, messageExitUserList);
        }
        
        // The short and long retry counts and intervals are always added as stored.
        pcfCmd.addParameter(CMQCFC.MQIACH_SHORT_RETRY, wmqSenderChannel.getShortRetryCount());
        pcfCmd.addParameter(CMQCFC.MQIACH_SHORT_TIMER, wmqSenderChannel.getShortRetryInterval());
        pcfCmd.addParameter(CMQCFC.MQIACH_LONG_RETRY, wmqSenderChannel.getLongRetryCount());
        pcfCmd.addParameter(CMQCFC.MQIACH_LONG_TIMER, wmqSenderChannel.getLongRetryInterval());

        // HIGH, LOW, MEDIUM and OFF map to their MQMON constants. Any other value, null included,
        // sends MQMON_Q_MGR, so the queue manager's own setting applies.
        if(WmqChannelMonitoring.HIGH == wmqSenderChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(CMQC.MQIA_MONITORING_CHANNEL, CMQC.MQMON_HIGH);
        } else if(WmqChannelMonitoring.LOW == wmqSenderChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(CMQC.MQIA_MONITORING_CHANNEL, CMQC.MQMON_LOW);
        } else if(WmqChannelMonitoring.MEDIUM == wmqSenderChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(CMQC.MQIA_MONITORING_CHANNEL, CMQC.MQMON_MEDIUM);
        } else if(WmqChannelMonitoring.OFF == wmqSenderChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(CMQC.MQIA_MONITORING_CHANNEL, CMQC.MQMON_OFF);
        } else {
            pcfCmd.addParameter(CMQC.MQIA_MONITORING_CHANNEL, CMQC.MQMON_Q_MGR);
        }

        // Channel statistics use the same MQMON constants, with the same MQMON_Q_MGR fallback for
        // unmatched or null values.
        if(WmqChannelStatisticTypes.HIGH == wmqSenderChannel.getChannelStatistics()) {
            pcfCmd.addParameter(CMQC.MQIA_STATISTICS_CHANNEL, CMQC.MQMON_HIGH);
        } else if(WmqChannelStatisticTypes.LOW == wmqSenderChannel.getChannelStatistics()) {
            pcfCmd.addParameter(CMQC.MQIA_STATISTICS_CHANNEL, CMQC.MQMON_LOW);
        } else if(WmqChannelStatisticTypes.MEDIUM == wmqSenderChannel.getChannelStatistics()) {
            pcfCmd.addParameter(CMQC.MQIA_STATISTICS_CHANNEL, CMQC.MQMON_MEDIUM);
        } else if(WmqChannelStatisticTypes.OFF == wmqSenderChannel.getChannelStatistics()) {
            pcfCmd.addParameter(CMQC.MQIA_STATISTICS_CHANNEL, CMQC.MQMON_OFF);
        } else {
            pcfCmd.addParameter(CMQC.MQIA_STATISTICS_CHANNEL, CMQC.MQMON_Q_MGR);
        }
        
        // The cipher spec is added only when set, as the toString text of the stored value.
        if( wmqSenderChannel.getSslCipherSpecification() != null) pcfCmd.addParameter(CMQCFC.MQCACH_SSL_CIPHER_SPEC, wmqSenderChannel.getSslCipherSpecification().toString());
    }

    @Override
    public String getDescription() {
        // With no queue manager name, the text falls back to a generic label and leaves out the
        // channel name as well.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating SenderChannel \"" + wmqSenderChannel.getChannelName() + "\"" + " on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        }
        return "Creating SenderChannel Step";
    }

    @Override
    protected String getSuccessMessage() {
        // Unlike getDescription, this does not test the queue manager name, so string
        // concatenation prints a null name as the word null.
        return "The SenderChannel \"" + wmqSenderChannel.getChannelName() + "\" is created on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }

}
