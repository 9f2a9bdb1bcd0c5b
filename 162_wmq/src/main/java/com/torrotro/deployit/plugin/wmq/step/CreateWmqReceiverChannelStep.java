/*
 * Turns a WmqReceiverChannel configuration item into the parameters of an MQ PCF command that
 * creates a receiver channel on the given queue manager. The constructor stores the channel and
 * the queue manager. init records command code 23 in the inherited mqCommand field, and
 * setPCFMessageParameters appends one parameter per channel attribute to a PCFMessage supplied by
 * the caller. Most enum-valued attributes are mapped to fixed integer codes through if/else chains
 * whose last branch supplies a fallback, and optional string attributes are sent only when
 * StringUtils.isNotBlank accepts them. getDescription and getSuccessMessage build log text from
 * the same two objects.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqReceiverChannel;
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
 * This class deploys Receiver Channel.
 */

public class CreateWmqReceiverChannelStep extends BaseWmqStep {

    /**
     * Every parameter mapping below reads this configuration item. It is public and not final, so
     * it can be replaced after construction.
     */
    public WmqReceiverChannel wmqReceiverChannel;

    /**
     * Both arguments are stored as given, with no null checks; a null channel fails later, when
     * its getters are called.
     */
    public CreateWmqReceiverChannelStep(WmqReceiverChannel wmqReceiverChannel, WmqQueueManager wmqQmanager) {
        this.wmqQmanager = wmqQmanager;
        this.wmqReceiverChannel = wmqReceiverChannel;
    }

    /**
     * Only the command code is set here; the attributes themselves come from
     * setPCFMessageParameters.
     */
    @Override
    protected void init() {
        // create channel
        mqCommand = 23;
    }

    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {

        // The name and the channel type are added unconditionally, so every request carries them
        // even when all optional attributes are empty.
        pcfCmd.addParameter(3501, wmqReceiverChannel.getChannelName());
        // channel type: receiver
        pcfCmd.addParameter(1511, 3);

        // A description that isNotBlank rejects is left out of the request rather than sent.
        if (StringUtils.isNotBlank(wmqReceiverChannel.getDescription())) {
            pcfCmd.addParameter(3502, wmqReceiverChannel.getDescription());
        }
        // LU6, NET_BIOS and SPX get codes 1, 3 and 4; any other value, including null, falls
        // through to 2.
        if (WmqTransmissionProtocolTypes.LU6 == wmqReceiverChannel.getTransportType()) {
            pcfCmd.addParameter(1501, 1);
        } else if (WmqTransmissionProtocolTypes.NET_BIOS == wmqReceiverChannel.getTransportType()) {
            pcfCmd.addParameter(1501, 3);
        } else if (WmqTransmissionProtocolTypes.SPX == wmqReceiverChannel.getTransportType()) {
            pcfCmd.addParameter(1501, 4);
        } else {
            pcfCmd.addParameter(1501, 2);
        }

        // This single-element array is shared by every compression branch below, and each branch
        // overwrites index 0 before adding it.
        int[] messageCompressionList = new int[1];

        // Only SYSTEM sends 8; every other value, null included, sends 0. The value is wrapped in
        // an int array, not passed as a plain int.
        if (WmqHeaderCompression.SYSTEM == wmqReceiverChannel.getHeaderCompression()) {
            pcfCmd.addParameter(1575, new int[] { 8 });
        } else {
            pcfCmd.addParameter(1575, new int[] { 0 });
        }

        // The heartbeat interval, maximum message length and batch size are forwarded with no
        // range checking.
        pcfCmd.addParameter(1563, wmqReceiverChannel.getHeartBeatInterval());

        // Keep-alive is sent only for values from 0 to 99999; for example, -1 or 100000 leaves the
        // parameter out entirely.
        if ((wmqReceiverChannel.getKeepAliveInterval() > -1) && (wmqReceiverChannel.getKeepAliveInterval() <= 99999)) {
            pcfCmd.addParameter(1566, wmqReceiverChannel.getKeepAliveInterval());
        }

        pcfCmd.addParameter(1510, wmqReceiverChannel.getMaximumMessageLength());

        // A wrap value under 100 is replaced with 999999999, so 50 is sent as 999999999, while 500
        // is sent as 500.
        if (wmqReceiverChannel.getSequenceNumberWrap() < 100) {
            pcfCmd.addParameter(1509, 999999999);
        } else {
            if (wmqReceiverChannel.getSequenceNumberWrap() != 0)
                pcfCmd.addParameter(1509, wmqReceiverChannel.getSequenceNumberWrap());
        }

        // ANY, RLE, ZLIBFAST and ZLIBHIGH map to 268435455, 1, 2 and 4. Anything else, including
        // null, sends 0, so exactly one compression entry is always added.
        if (WmqChannelMessageCompression.ANY == wmqReceiverChannel.getMessageCompression()) {
            messageCompressionList[0] = 268435455;
            pcfCmd.addParameter(1576, messageCompressionList);
        } else if (WmqChannelMessageCompression.RLE == wmqReceiverChannel.getMessageCompression()) {
            messageCompressionList[0] = 1;
            pcfCmd.addParameter(1576, messageCompressionList);
        } else if (WmqChannelMessageCompression.ZLIBFAST == wmqReceiverChannel.getMessageCompression()) {
            messageCompressionList[0] = 2;
            pcfCmd.addParameter(1576, messageCompressionList);
        } else if (WmqChannelMessageCompression.ZLIBHIGH == wmqReceiverChannel.getMessageCompression()) {
            messageCompressionList[0] = 4;
            pcfCmd.addParameter(1576, messageCompressionList);
        } else {
            messageCompressionList[0] = 0;
            pcfCmd.addParameter(1576, messageCompressionList);
        }
        // NORMAL sends 1; every other value, including null, sends 2.
        if (WmqNonpersistentMessageSpeed.NORMAL == wmqReceiverChannel.getNonPersistentMessageSpeed()) {
            pcfCmd.addParameter(1562, 1);
        } else {
            pcfCmd.addParameter(1562, 2);
        }

        pcfCmd.addParameter(1502, wmqReceiverChannel.getBatchSize());

        // CONTEXT sends 2; every other value sends 1.
        if (WmqChannelPutAuthority.CONTEXT == wmqReceiverChannel.getPutAuthority()) {
            pcfCmd.addParameter(1508, 2);
        } else {
            pcfCmd.addParameter(1508, 1);
        }
        if (StringUtils.isNotBlank(wmqReceiverChannel.getMcaUserID())) {
            pcfCmd.addParameter(3527, wmqReceiverChannel.getMcaUserID());
        }

        // Send, receive and message exits and their user data are split on commas into string
        // arrays, so "A,B" becomes two entries of one list parameter.
        if (StringUtils.isNotBlank(wmqReceiverChannel.getSendExit())) {
            String[] sendExitList = StringUtils.split(wmqReceiverChannel.getSendExit(), ",");
            pcfCmd.addParameter(3510, sendExitList);
        }
        if (StringUtils.isNotBlank(wmqReceiverChannel.getSendExitUserData())) {
            String[] sendExitUserDataList = StringUtils.split(wmqReceiverChannel.getSendExitUserData(), ",");
            pcfCmd.addParameter(3515, sendExitUserDataList);
        }
        if (StringUtils.isNotBlank(wmqReceiverChannel.getReceiveExit())) {
            String[] receiveExitList = StringUtils.split(wmqReceiverChannel.getReceiveExit(), ",");
            pcfCmd.addParameter(3511, receiveExitList);
        }
        if (StringUtils.isNotBlank(wmqReceiverChannel.getReceiveExitUserData())) {
            String[] receiveExitUserDataList = StringUtils.split(wmqReceiverChannel.getReceiveExitUserData(), ",");
            pcfCmd.addParameter(3516, receiveExitUserDataList);
        }

        // The security exit and its user data are sent as single strings and are not split.
        if (StringUtils.isNotBlank(wmqReceiverChannel.getSecurityExit())) {
            pcfCmd.addParameter(3508, wmqReceiverChannel.getSecurityExit());
        }
        if (StringUtils.isNotBlank(wmqReceiverChannel.getSecurityExitUserData())) {
            pcfCmd.addParameter(3513, wmqReceiverChannel.getSecurityExitUserData());

        }
        if (StringUtils.isNotBlank(wmqReceiverChannel.getMessageExitName())) {
            String[] messageExitList = StringUtils.split(wmqReceiverChannel.getMessageExitName(), ",");
            pcfCmd.addParameter(3509, messageExitList);
        }
        if (StringUtils.isNotBlank(wmqReceiverChannel.getMessageExitUserData())) {
            String[] messageExitUserList = StringUtils.split(wmqReceiverChannel.getMessageExitUserData(), ",");
            pcfCmd.addParameter(3514, messageExitUserList);
        }

        // The message retry count and interval are always sent; the retry exit name and its data
        // below are optional.
        pcfCmd.addParameter(1544, wmqReceiverChannel.getMessageRetryCount());
        pcfCmd.addParameter(1545, wmqReceiverChannel.getMessageRetryInterval());

        if (StringUtils.isNotBlank(wmqReceiverChannel.getMessageRetryExitname())) {
            pcfCmd.addParameter(3534, wmqReceiverChannel.getMessageRetryExitname());
        }
        if (StringUtils.isNotBlank(wmqReceiverChannel.getMessageRetryExitUserData())) {
            pcfCmd.addParameter(3535, wmqReceiverChannel.getMessageRetryExitUserData());
        }
        // HIGH, LOW, MEDIUM and OFF map to 65, 17, 33 and 0, and any other value, null included,
        // sends -3. The statistics chain below uses the same codes.
        if (WmqChannelMonitoring.HIGH == wmqReceiverChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(122, 65);
        } else if (WmqChannelMonitoring.LOW == wmqReceiverChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(122, 17);
        } else if (WmqChannelMonitoring.MEDIUM == wmqReceiverChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(122, 33);
        } else if (WmqChannelMonitoring.OFF == wmqReceiverChannel.getChannelMonitoring()) {
            pcfCmd.addParameter(122, 0);
        } else {
            pcfCmd.addParameter(122, -3);
        }
        if (WmqChannelStatisticTypes.HIGH == wmqReceiverChannel.getChannelStatistics()) {
            pcfCmd.addParameter(129, 65);
        } else if (WmqChannelStatisticTypes.LOW == wmqReceiverChannel.getChannelStatistics()) {
            pcfCmd.addParameter(129, 17);
        } else if (WmqChannelStatisticTypes.MEDIUM == wmqReceiverChannel.getChannelStatistics()) {
            pcfCmd.addParameter(129, 33);
        } else if (WmqChannelStatisticTypes.OFF == wmqReceiverChannel.getChannelStatistics()) {
            pcfCmd.addParameter(129, 0);
        } else {
            pcfCmd.addParameter(129, -3);
        }

        // The cipher specification is sent in its toString form, and only when it is non-null.
        if (wmqReceiverChannel.getSslCipherSpecification() != null) {
            pcfCmd.addParameter(3544, wmqReceiverChannel.getSslCipherSpecification().toString());
        }

        // OPTIONAL sends 1; any other value sends 0.
        if (WmqSSLClientAuthentication.OPTIONAL == wmqReceiverChannel.getSslClientAuth()) {
            pcfCmd.addParameter(1568, 1);
        } else {
            pcfCmd.addParameter(1568, 0);
        }
    }

    /**
     * When the queue manager has no name, a generic text is returned, so a null name is never
     * embedded in the description.
     */
    @Override
    public String getDescription() {
        if (wmqQmanager.getQueueManagerName() != null) {
            return "Creating ReceiverChannel \"" + wmqReceiverChannel.getChannelName() + "\" on QueueManager " + "\"" + wmqQmanager.getQueueManagerName() + "\"";
        } else {
            return "Creating ReceiverChannel Step";
        }

    }

    /**
     * Unlike getDescription, this makes no null check, so string concatenation renders a missing
     * queue manager name as "null".
     */
    @Override
    protected String getSuccessMessage() {
        return "The ReceiverChannel \"" + wmqReceiverChannel.getChannelName() + "\" is created on QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
    }

}
