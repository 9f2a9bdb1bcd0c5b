/*
 * Builds the IBM MQ PCF command that creates a requester channel from the settings of a
 * WmqRequesterChannel. The constructor stores the channel and the target queue manager, init picks
 * the create-channel command code, and setPCFMessageParameters turns each channel property into a
 * numeric parameter identifier and value on the given PCFMessage. Enum choices map to fixed
 * integers, and an unmatched or null enum falls back to a default value. Optional text settings
 * are added only when not blank. getDescription and getSuccessMessage build the log text naming
 * the channel and queue manager.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqRequesterChannel;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMCAType;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMessageCompression;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMonitoring;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelPutAuthority;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelStatisticTypes;
import com.torrotro.deployit.plugin.wmq.enums.WmqHeaderCompression;
import com.torrotro.deployit.plugin.wmq.enums.WmqNonpersistentMessageSpeed;
import com.torrotro.deployit.plugin.wmq.enums.WmqSSLClientAuthentication;
import com.torrotro.deployit.plugin.wmq.enums.WmqTransmissionProtocolTypes;
import com.torrotro.deployit.plugin.wmq.utils.StringUtils;

/**
 * The step's state is the inherited mqCommand, set by init, and wmqQmanager, set by the
 * constructor, plus the channel whose getters are read each time setPCFMessageParameters runs.
 */
public class CreateWmqRequesterChannelStep extends BaseWmqStep {
    /** The wmq requester channel. */
    public WmqRequesterChannel wmqRequesterChannel;
    /** The message compression list. */
    private int[] messageCompressionList = new int[1];

    /**
     * 
     * Instantiates a new creates the wmq requester channel step.
     * 
     * @param wmqRequesterChannel
     *            the wmq requester channel
     * @param wmqQmanager
     *            the wmq qmanager
     */
    public CreateWmqRequesterChannelStep(WmqRequesterChannel wmqRequesterChannel, WmqQueueManager wmqQmanager) {
        this.wmqRequesterChannel = wmqRequesterChannel;
        // wmqQmanager is inherited and is read by getDescription and getSuccessMessage for the
        // queue manager name.
        this.wmqQmanager = wmqQmanager;
    }

    /**
     * No channel property is read here; only the command code is chosen.
     */
    @Override
    protected void init() {
        // PCF command: create channel
        mqCommand = 23;

    }

    // Parameter identifiers and values are the numeric PCF/MQ constants
    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {
        // The channel name is always sent with no blank check, unlike most text settings below.
        pcfCmd.addParameter(3501, wmqRequesterChannel.getChannelName());
        // The value 4 is fixed rather than read from the channel, so every channel this step
        // creates carries the same setting.
        pcfCmd.addParameter(1511, 4);
        if (StringUtils.isNotBlank(wmqRequesterChannel.getDescription())) {
            pcfCmd.addParameter(3502, wmqRequesterChannel.getDescription());
        }
        // LU6, NET_BIOS and SPX map to 1, 3 and 4; any other type, including null, falls through
        // to 2.
        if (WmqTransmissionProtocolTypes.LU6 == wmqRequesterChannel.getTransportType()) {
            pcfCmd.addParameter(1501, 1);
        } else if (WmqTransmissionProtocolTypes.NET_BIOS == wmqRequesterChannel.getTransportType()) {
            pcfCmd.addParameter(1501, 3);
        } else if (WmqTransmissionProtocolTypes.SPX == wmqRequesterChannel.getTransportType()) {
            pcfCmd.addParameter(1501, 4);
        } else {
            pcfCmd.addParameter(1501, 2);
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getConnectionName())) {
            pcfCmd.addParameter(3506, wmqRequesterChannel.getConnectionName());
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getLocalCommunicationAddress())) {
            pcfCmd.addParameter(3520, wmqRequesterChannel.getLocalCommunicationAddress());
        }
        // HeaderCompression - default is None
        if (WmqHeaderCompression.SYSTEM == wmqRequesterChannel.getHeaderCompression()) {
            // This parameter takes an int array even for one entry; anything other than SYSTEM,
            // null included, sends 0.
            int[] list = new int[1];
            list[0] = 8;
            pcfCmd.addParameter(1575, list);
        } else {
            int[] list = new int[1];
            list[0] = 0;
            pcfCmd.addParameter(1575, list);
        }
        // The keep-alive is sent only within 0 to 99999 inclusive, so -1 or 100000 leaves the
        // parameter out entirely.
        if (wmqRequesterChannel.getKeepAliveInterval() > -1
                && wmqRequesterChannel.getKeepAliveInterval() <= 99999) {
            pcfCmd.addParameter(1566, wmqRequesterChannel.getKeepAliveInterval());
        }
        // The heartbeat interval, the maximum message length and, further down, the batch size are
        // sent as read, with no range check.
        pcfCmd.addParameter(1563, wmqRequesterChannel.getHeartBeatInterval());
        pcfCmd.addParameter(1510, wmqRequesterChannel.getMaximumMessageLength());
        // Any wrap value below 100, including 0 or a negative, sends 999999999 instead; for
        // example 50 becomes 999999999 while 5000 is sent as 5000. A value that reaches the else
        // branch is at least 100, so its non-zero test always holds.
        if (wmqRequesterChannel.getSequenceNumberWrap() < 100) {
            pcfCmd.addParameter(1509, 999999999);
        } else if (wmqRequesterChannel.getSequenceNumberWrap() != 0) {
            pcfCmd.addParameter(1509, wmqRequesterChannel.getSequenceNumberWrap());
        }
        // MessageCompression
        if (WmqChannelMessageCompression.ANY == wmqRequesterChannel.getMessageCompression()) {
            // ANY, RLE, ZLIBFAST and ZLIBHIGH each write their own code into the shared array; any
            // other value, null included, writes 0, so the parameter is always present.
            messageCompressionList[0] = 268435455;
            pcfCmd.addParameter(1576, messageCompressionList);
        } else if (WmqChannelMessageCompression.RLE == wmqRequesterChannel.getMessageCompression()) {
            messageCompressionList[0] = 1;
            pcfCmd.addParameter(1576, messageCompressionList);
        } else if (WmqChannelMessageCompression.ZLIBFAST == wmqRequesterChannel.getMessageCompression()) {
            messageCompressionList[0] = 2;
            pcfCmd.addParameter(1576, messageCompressionList);
        } else if (WmqChannelMessageCompression.ZLIBHIGH == wmqRequesterChannel.getMessageCompression()) {
            messageCompressionList[0] = 4;
            pcfCmd.addParameter(1576, messageCompressionList);
        } else {
            messageCompressionList[0] = 0;
            pcfCmd.addParameter(1576, messageCompressionList);
        }
        // NonpersistentMessageSpeed
        if (WmqNonpersistentMessageSpeed.NORMAL == wmqRequesterChannel.getNonPersistentMessageSpeed()) {
            // Only NORMAL sends 1; any other speed, null included, sends 2.
            pcfCmd.addParameter(1562, 1);
        } else {
            pcfCmd.addParameter(1562, 2);
        }
        pcfCmd.addParameter(1502, wmqRequesterChannel.getBatchSize());
        // CONTEXT sends 2 and every other authority, null included, sends 1.
        if (WmqChannelPutAuthority.CONTEXT == wmqRequesterChannel.getPutAuthority()) {
            pcfCmd.addParameter(1508, 2);
        } else {
            pcfCmd.addParameter(1508, 1);
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getMessageExitName())) {
            // The exit name is passed through StringUtils.split with a comma separator and sent as
            // a string array; the same is done for the user data and for the send and receive
            // exits below.
            String[] messageExitList = StringUtils.split(wmqRequesterChannel.getMessageExitName(), ",");
            pcfCmd.addParameter(3509, messageExitList);
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getMessageExitUserData())) {
            String[] messageExitUserList = StringUtils.split(wmqRequesterChannel.getMessageExitUserData(), ",");
            pcfCmd.addParameter(3514, messageExitUserList);
        }
        // The retry count and retry interval are sent without any check.
        pcfCmd.addParameter(1544, wmqRequesterChannel.getMessageRetryCount());
        pcfCmd.addParameter(1545, wmqRequesterChannel.getMessageRetryInterval());
        if (StringUtils.isNotBlank(wmqRequesterChannel.getMessageRetryExitname())) {
            pcfCmd.addParameter(3534, wmqRequesterChannel.getMessageRetryExitname());
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getMessageRetryExitUserData())) {
            pcfCmd.addParameter(3535, wmqRequesterChannel.getMessageRetryExitUserData());
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getMcaUserID())) {
            pcfCmd.addParameter(3527, wmqRequesterChannel.getMcaUserID());
        }
        // THREAD sends 2 and any other MCA type, null included, sends 1.
        if (WmqChannelMCAType.THREAD == wmqRequesterChannel.getMcaType()) {
            pcfCmd.addParameter(1517, 2);
        } else {
            pcfCmd.addParameter(1517, 1);
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getSendExit())) {
            String[] sendExitList = StringUtils.split(wmqRequesterChannel.getSendExit(), ",");
            pcfCmd.addParameter(3510, sendExitList);
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getSendExitUserData())) {
            String[] sendExitUserDataList = StringUtils.split(wmqRequesterChannel.getSendExitUserData(), ",");
            pcfCmd.addParameter(3515, sendExitUserDataList);
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getReceiveExit())) {
            String[] receiveExitList = StringUtils.split(wmqRequesterChannel.getReceiveExit(), ",");
            pcfCmd.addParameter(3511, receiveExitList);
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getReceiveExitUserData())) {
            String[] receiveExitUserDataList = StringUtils.split(wmqRequesterChannel.getReceiveExitUserData(), ",");
            pcfCmd.addParameter(3516, receiveExitUserDataList);
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getSecurityExit())) {
            // Unlike the message, send and receive exits, the security exit and its user data are
            // sent as single strings, not split on commas.
            pcfCmd.addParameter(3508, wmqRequesterChannel.getSecurityExit());
        }
        if (StringUtils.isNotBlank(wmqRequesterChannel.getSecurityExitUserData())) {
            pcfCmd.addParameter(3513, wmqRequesterChannel.getSecurityExitUserData());
        }
        // HIGH, LOW, MEDIUM and OFF map to 65, 17, 33 and 0; an unmatched or null value sends -3,
        // and the statistics parameter below follows the same mapping.
        if (WmqChannelMonitoring.HIGH == wmqRequesterChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(122, 65);
        } else if (WmqChannelMonitoring.LOW == wmqRequesterChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(122, 17);
        } else if (WmqChannelMonitoring.MEDIUM == wmqRequesterChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(122, 33);
        } else if (WmqChannelMonitoring.OFF == wmqRequesterChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(122, 0);
        } else {
            pcfCmd.addParameter(122, -3);
        }

        if (WmqChannelStatisticTypes.HIGH == wmqRequesterChannel.getChannelStatistics()) {
            pcfCmd.addParameter(129, 65);
        } else if (WmqChannelStatisticTypes.LOW == wmqRequesterChannel.getChannelStatistics()) {
            pcfCmd.addParameter(129, 17);
        } else if (WmqChannelStatisticTypes.MEDIUM == wmqRequesterChannel.getChannelStatistics()) {
            pcfCmd.addParameter(129, 33);
        } else if (WmqChannelStatisticTypes.OFF == wmqRequesterChannel.getChannelStatistics()) {
            pcfCmd.addParameter(129, 0);
        } else {
            pcfCmd.addParameter(129, -3);
        }
        // Only null is checked here, not blank text; the cipher value is sent as its toString
        // form.
        if (wmqRequesterChannel.getSslCipherSpecification() != null) {
            pcfCmd.addParameter(3544, wmqRequesterChannel.getSslCipherSpecification()
                    .toString());
        }
        // Only OPTIONAL sends 1; any other setting, null included, sends 0.
        if (WmqSSLClientAuthentication.OPTIONAL == wmqRequesterChannel.getSslClientAuth()) {
            pcfCmd.addParameter(1568, 1);
        } else {
            pcfCmd.addParameter(1568, 0);
        }
    }

    @Override
    public String getDescription() {
        // When the queue manager has no name, a generic label is returned instead of naming the
        // channel and queue manager.
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating RequesterChannel \"" + wmqRequesterChannel.getChannelName()
                    + "\" on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Creating RequesterChannel Step";
        }
    }

    @Override
    protected String getSuccessMessage() {
        // Unlike getDescription there is no null check, so a missing queue manager name is
        // concatenated as the text null.
        return "The RequesterChannel \"" + wmqRequesterChannel.getChannelName() + "\" is created on QueueManager \""
                + wmqQmanager.getQueueManagerName() + "\"";
    }

}
