/*
 * Builds the PCF create-channel request for a server channel, taking its attributes from a
 * WmqServerChannel settings object. The constructor stores the settings and the target queue
 * manager. init sets the inherited command code to create-channel. setPCFMessageParameters adds
 * each attribute to a supplied PCFMessage, turning plugin enums into MQ constants with a fixed
 * fallback for unmatched values. It also always sends an SSL client authentication setting. The
 * message compression list is a field of the step, so every message built by one step shares that
 * array, which is rewritten on each call. getDescription and getSuccessMessage build progress text
 * from the two names.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.constants.CMQXC;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqServerChannel;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMCAType;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMonitoring;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelPropertyControl;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelStatisticTypes;
import com.torrotro.deployit.plugin.wmq.enums.WmqDataConversion;
import com.torrotro.deployit.plugin.wmq.enums.WmqHeaderCompression;
import com.torrotro.deployit.plugin.wmq.enums.WmqMessageCompression;
import com.torrotro.deployit.plugin.wmq.enums.WmqNonpersistentMessageSpeed;
import com.torrotro.deployit.plugin.wmq.enums.WmqSSLClientAuthentication;
import com.torrotro.deployit.plugin.wmq.enums.WmqTransmissionProtocolTypes;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;
import com.torrotro.deployit.plugin.wmq.utils.StringUtils;

public class CreateWmqServerChannelStep extends BaseWmqStep {

    /**
     * Server channel settings read by every method. The field is public and not final, so a
     * replaced object affects later calls.
     */
    public WmqServerChannel wmqServerChannel;
    /**
     * One-element compression list owned by the step. Each call of setPCFMessageParameters
     * overwrites slot 0 and passes this same array object to the message.
     */
    private int[] messageCompressionList = new int[1];
    
    public CreateWmqServerChannelStep(WmqServerChannel wmqServerChannel, WmqQueueManager wmqQmanager) {
        this.wmqServerChannel = wmqServerChannel;
        // wmqQmanager is inherited from BaseWmqStep. Its version gates property control, and its
        // name is used in the step texts.
        this.wmqQmanager = wmqQmanager;
    }
    
    @Override
    protected void init() {
        // Only the create-channel command code is chosen here. The channel attributes are added in
        // setPCFMessageParameters.
        mqCommand = CMQCFC.MQCMD_CREATE_CHANNEL;
    }
    
    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        
        // mandatory parameters
        pcfCmd.addParameter(CMQCFC.MQCACH_CHANNEL_NAME,  wmqServerChannel.getChannelName());
        // Channel name and type are always added. The type is fixed to server, independent of the
        // settings.
        pcfCmd.addParameter(CMQCFC.MQIACH_CHANNEL_TYPE,  CMQXC.MQCHT_SERVER);

        // optional parameters
        if(StringUtils.isNotBlank(wmqServerChannel.getDescription())) pcfCmd.addParameter(CMQCFC.MQCACH_DESC, wmqServerChannel.getDescription());
        
        // LU6, NET_BIOS and SPX map to their MQ protocol constants. Any other value, null
        // included, gives TCP.
        if (WmqTransmissionProtocolTypes.LU6 == wmqServerChannel.getTransportType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, CMQXC.MQXPT_LU62);
        } else if(WmqTransmissionProtocolTypes.NET_BIOS == wmqServerChannel.getTransportType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, CMQXC.MQXPT_NETBIOS);
        } else if(WmqTransmissionProtocolTypes.SPX == wmqServerChannel.getTransportType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, CMQXC.MQXPT_SPX);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_XMIT_PROTOCOL_TYPE, CMQXC.MQXPT_TCP);
        }
        
        // Connection name and local address are omitted when blank, but the transmission queue
        // name is added unconditionally.
        if(StringUtils.isNotBlank(wmqServerChannel.getConnectionName())) pcfCmd.addParameter(CMQCFC.MQCACH_CONNECTION_NAME, wmqServerChannel.getConnectionName());
        pcfCmd.addParameter(CMQCFC.MQCACH_XMIT_Q_NAME, wmqServerChannel.getTransmissionQueue());
        if(StringUtils.isNotBlank(wmqServerChannel.getLocalCommunicationAddress())) pcfCmd.addParameter(CMQCFC.MQCACH_LOCAL_ADDRESS, wmqServerChannel.getLocalCommunicationAddress());
        
        // Header compression is a one-element int list. SYSTEM enables it; any other value, null
        // included, sends NONE.
        if (WmqHeaderCompression.SYSTEM == wmqServerChannel.getHeaderCompression()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_HDR_COMPRESSION, new int[]{CMQXC.MQCOMPRESS_SYSTEM});
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_HDR_COMPRESSION, new int[]{CMQXC.MQCOMPRESS_NONE});
        }
        
        // The heartbeat interval is always added as stored.
        pcfCmd.addParameter(CMQCFC.MQIACH_HB_INTERVAL, wmqServerChannel.getHeartBeatInterval());
        
        // Keep-alive is included only for 0 through 99999. A value of -1 or 100000 drops the
        // attribute from the message.
        if(wmqServerChannel.getKeepAliveInterval() > -1 && wmqServerChannel.getKeepAliveInterval() <= 99999) {
            pcfCmd.addParameter(CMQCFC.MQIACH_KEEP_ALIVE_INTERVAL, wmqServerChannel.getKeepAliveInterval());
        }
    
        // Maximum message length is sent unchanged, with no range check here.
        pcfCmd.addParameter(CMQCFC.MQIACH_MAX_MSG_LENGTH, wmqServerChannel.getMaximumMessageLength());
        
        // Values under 100, zero and negatives included, become 999999999. For example, 99 sends
        // 999999999, while 100 sends 100.
        if(wmqServerChannel.getSequenceNumberWrap() < 100){
            pcfCmd.addParameter(CMQCFC.MQIACH_SEQUENCE_NUMBER_WRAP, 999999999);
        } else if(wmqServerChannel.getSequenceNumberWrap() != 0) {
            pcfCmd.addParameter(CMQCFC.MQIACH_SEQUENCE_NUMBER_WRAP, wmqServerChannel.getSequenceNumberWrap());
        }

        // Only slot 0 of the shared field is changed before it is added. RLE, ZLIBFAST and
        // ZLIBHIGH map to their constants; any other value, null included, gives NONE.
        if(WmqMessageCompression.RLE == wmqServerChannel.getMessageCompression()) {
            messageCompressionList[0] = CMQXC.MQCOMPRESS_RLE;
            pcfCmd.addParameter(CMQCFC.MQIACH_MSG_COMPRESSION, messageCompressionList);
        } else if(WmqMessageCompression.ZLIBFAST == wmqServerChannel.getMessageCompression()) {
            messageCompressionList[0] = CMQXC.MQCOMPRESS_ZLIBFAST;
            pcfCmd.addParameter(CMQCFC.MQIACH_MSG_COMPRESSION, messageCompressionList);
        } else if(WmqMessageCompression.ZLIBHIGH == wmqServerChannel.getMessageCompression()) {
            messageCompressionList[0] = CMQXC.MQCOMPRESS_ZLIBHIGH;
            pcfCmd.addParameter(CMQCFC.MQIACH_MSG_COMPRESSION, messageCompressionList);
        } else {
            messageCompressionList[0] = CMQXC.MQCOMPRESS_NONE; 
            pcfCmd.addParameter(CMQCFC.MQIACH_MSG_COMPRESSION, messageCompressionList);
        }

        // NORMAL selects normal non-persistent message speed. Every other value, null included,
        // selects FAST.
        if (WmqNonpersistentMessageSpeed.NORMAL == wmqServerChannel.getNonPersistentMessageSpeed()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_NPM_SPEED, CMQXC.MQNPMS_NORMAL);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_NPM_SPEED, CMQXC.MQNPMS_FAST);
        }
        
        // Batch size, batch interval and disconnect interval are copied straight from the
        // settings.
        pcfCmd.addParameter(CMQCFC.MQIACH_BATCH_SIZE, wmqServerChannel.getBatchSize());
        pcfCmd.addParameter(CMQCFC.MQIACH_BATCH_INTERVAL, wmqServerChannel.getBatchInterval());
        pcfCmd.addParameter(CMQCFC.MQIACH_DISC_INTERVAL, wmqServerChannel.getDisconnectInterval());
        
        // Only CONVERSION enables sender-side data conversion. Any other value disables it.
        if(WmqDataConversion.CONVERSION == wmqServerChannel.getDataConversion()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_DATA_CONVERSION,CMQXC.MQCDC_SENDER_CONVERSION);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_DATA_CONVERSION,CMQXC.MQCDC_NO_SENDER_CONVERSION);
        }
        
        // Batch heartbeat interval is always added as stored.
        pcfCmd.addParameter(CMQCFC.MQIACH_BATCH_HB, wmqServerChannel.getBatchHeartBeatInterval());

        // Property control is sent only when the queue manager version is not WMQ_60. Then ALL and
        // NONE map directly, and any other value, null included, sends COMPATIBILITY.
        if(wmqQmanager.getVersion() != WmqVersion.WMQ_60) {
            if (WmqChannelPropertyControl.ALL == wmqServerChannel.getPropertyControl()) {
                pcfCmd.addParameter(CMQC.MQIA_PROPERTY_CONTROL, CMQC.MQPROP_ALL);
            } else if (WmqChannelPropertyControl.NONE == wmqServerChannel.getPropertyControl()) {
                pcfCmd.addParameter(CMQC.MQIA_PROPERTY_CONTROL, CMQC.MQPROP_NONE);
            } else {
                pcfCmd.addParameter(CMQC.MQIA_PROPERTY_CONTROL, CMQC.MQPROP_COMPATIBILITY);
            }
        }
        
        // A blank MCA user ID is skipped. MCA type is THREAD only for THREAD and PROCESS for
        // everything else.
        if(StringUtils.isNotBlank(wmqServerChannel.getMcaUserID())) pcfCmd.addParameter(CMQCFC.MQCACH_MCA_USER_ID, wmqServerChannel.getMcaUserID());
        if (WmqChannelMCAType.THREAD == wmqServerChannel.getMcaType()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_MCA_TYPE, CMQXC.MQMCAT_THREAD);
        } else {
            pcfCmd.addParameter(CMQCFC.MQIACH_MCA_TYPE, CMQXC.MQMCAT_PROCESS);
        }
        
        // Send, receive and message exit names and their user data take comma-separated text. The
        // plugin's StringUtils splits it into a string array, so "x,y" is sent as two entries.
        // Blank text adds nothing.
        if(StringUtils.isNotBlank(wmqServerChannel.getSendExit())) {
            String[] SendExitList = StringUtils.split(wmqServerChannel.getSendExit(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_SEND_EXIT_NAME, SendExitList);
        }
        if(StringUtils.isNotBlank(wmqServerChannel.getSendExitUserData())) {
            String[] SendExitUserDataList = StringUtils.split(wmqServerChannel.getSendExitUserData(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_SEND_EXIT_USER_DATA, SendExitUserDataList);
        }
        if(StringUtils.isNotBlank(wmqServerChannel.getReceiveExit())) {
            String[] ReceiveExitList = StringUtils.split(wmqServerChannel.getReceiveExit(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_RCV_EXIT_NAME, ReceiveExitList);
        }
        if(StringUtils.isNotBlank(wmqServerChannel.getReceiveExitUserData())) {
            String[] ReceiveExitUserDataList = StringUtils.split(wmqServerChannel.getReceiveExitUserData(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_RCV_EXIT_USER_DATA, ReceiveExitUserDataList);
        }
        // The security exit and its user data are sent as single strings, without splitting.
        if(StringUtils.isNotBlank(wmqServerChannel.getSecurityExit())) pcfCmd.addParameter(CMQCFC.MQCACH_SEC_EXIT_NAME, wmqServerChannel.getSecurityExit());
        if(StringUtils.isNotBlank(wmqServerChannel.getSecurityExitUserData())) pcfCmd.addParameter(CMQCFC.MQCACH_SEC_EXIT_USER_DATA, wmqServerChannel.getSecurityExitUserData());
        if(StringUtils.isNotBlank(wmqServerChannel.getMessageExitName())) {
            String[] messageExitList = StringUtils.split(wmqServerChannel.getMessageExitName(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_MSG_EXIT_NAME, messageExitList);
        }
        if(StringUtils.isNotBlank(wmqServerChannel.getMessageExitUserData())) {
            String[] messageExitUserList = StringUtils.split(wmqServerChannel.getMessageExitUserData(), ",");
            pcfCmd.addParameter(CMQCFC.MQCACH_MSG_EXIT_USER_DATA, messageExitUserList);
        }
        
        // Short and long retry counts and intervals are always included, as stored.
        pcfCmd.addParameter(CMQCFC.MQIACH_SHORT_RETRY, wmqServerChannel.getShortRetryCount());
        pcfCmd.addParameter(CMQCFC.MQIACH_SHORT_TIMER, wmqServerChannel.getShortRetryInterval());
        pcfCmd.addParameter(CMQCFC.MQIACH_LONG_RETRY, wmqServerChannel.getLongRetryCount());
        pcfCmd.addParameter(CMQCFC.MQIACH_LONG_TIMER, wmqServerChannel.getLongRetryInterval());

        // HIGH, LOW, MEDIUM and OFF map to matching MQMON constants. Anything else, null included,
        // sends MQMON_Q_MGR, which defers to the queue manager setting.
        if(WmqChannelMonitoring.HIGH == wmqServerChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(CMQC.MQIA_MONITORING_CHANNEL, CMQC.MQMON_HIGH);
        } else if(WmqChannelMonitoring.LOW == wmqServerChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(CMQC.MQIA_MONITORING_CHANNEL, CMQC.MQMON_LOW);
        } else if(WmqChannelMonitoring.MEDIUM == wmqServerChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(CMQC.MQIA_MONITORING_CHANNEL, CMQC.MQMON_MEDIUM);
        } else if(WmqChannelMonitoring.OFF == wmqServerChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(CMQC.MQIA_MONITORING_CHANNEL, CMQC.MQMON_OFF);
        } else {
            pcfCmd.addParameter(CMQC.MQIA_MONITORING_CHANNEL, CMQC.MQMON_Q_MGR);
        }

        // Channel statistics follow the same mapping onto MQMON constants, with MQMON_Q_MGR as the
        // fallback.
        if(WmqChannelStatisticTypes.HIGH == wmqServerChannel.getChannelStatistics()) {
            pcfCmd.addParameter(CMQC.MQIA_STATISTICS_CHANNEL, CMQC.MQMON_HIGH);
        } else if(WmqChannelStatisticTypes.LOW == wmqServerChannel.getChannelStatistics()) {
            pcfCmd.addParameter(CMQC.MQIA_STATISTICS_CHANNEL, CMQC.MQMON_LOW);
        } else if(WmqChannelStatisticTypes.MEDIUM == wmqServerChannel.getChannelStatistics()) {
            pcfCmd.addParameter(CMQC.MQIA_STATISTICS_CHANNEL, CMQC.MQMON_MEDIUM);
        } else if(WmqChannelStatisticTypes.OFF == wmqServerChannel.getChannelStatistics()) {
            pcfCmd.addParameter(CMQC.MQIA_STATISTICS_CHANNEL, CMQC.MQMON_OFF);
        } else {
            pcfCmd.addParameter(CMQC.MQIA_STATISTICS_CHANNEL, CMQC.MQMON_Q_MGR);
        }
        
        // The cipher spec is added only when non-null, using the toString text of the stored
        // value.
        if( wmqServerChannel.getSslCipherSpecification() != null) pcfCmd.addParameter(CMQCFC.MQCACH_SSL_CIPHER_SPEC, wmqServerChannel.getSslCipherSpecification().toString());
        
        // Client authentication is always added. OPTIONAL maps to optional; every other value,
        // null included, sends REQUIRED.
        if(WmqSSLClientAuthentication.OPTIONAL == wmqServerChannel.getSslClientAuth()) {
            pcfCmd.addParameter(CMQCFC.MQIACH_SSL_CLIENT_AUTH, CMQXC.MQSCA_OPTIONAL);
        }else{
            pcfCmd.addParameter(CMQCFC.MQIACH_SSL_CLIENT_AUTH, CMQXC.MQSCA_REQUIRED);
        }
    }

    @Override
    public String getDescription() {
        // Without a queue manager name, a generic label is returned and the channel name is not
        // shown.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating ServerChannel \"" + wmqServerChannel.getChannelName() + "\"" + " on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        }
        return "Creating ServerChannel Step";
    }

    @Override
    protected String getSuccessMessage() {
        // The queue manager name is not checked here, so string concatenation renders a null name
        // as the word null.
        return "The ServerChannel \"" + wmqServerChannel.getChannelName() + "\" is created on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }

}
