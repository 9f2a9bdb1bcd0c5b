package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqClusterReceiverChannel;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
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

/**
 * Builds the PCF create-channel message for a cluster receiver channel. Unlike the alias queue
 * step, most enum fields here have an else branch, so a null value still sends a default code
 * instead of omitting the parameter.
 */
public class CreateWmqClusterReceiverChannelStep extends BaseWmqStep {

    public WmqClusterReceiverChannel wmqClusterReceiverChannel;

    public CreateWmqClusterReceiverChannelStep(WmqClusterReceiverChannel wmqClusterReceiverChannel, WmqQueueManager wmqQmanager) {

        this.wmqClusterReceiverChannel = wmqClusterReceiverChannel;
        this.wmqQmanager = wmqQmanager;

    }

    @Override
    protected void init() {
        // PCF command: create channel
        this.mqCommand = 23;
    }

    @Override
    public void setPCFMessageParameters(PCFMessage pcfCmd) {

        pcfCmd.addParameter(3501, wmqClusterReceiverChannel.getChannelName());

        // The channel type value is constant, so this class only ever produces this one kind of
        // channel.
        pcfCmd.addParameter(1511, 8);

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getDescription())){
            pcfCmd.addParameter(3502, wmqClusterReceiverChannel.getDescription());
        }

        // LU6, NET_BIOS and SPX get their own codes. Any other transport, including null, falls
        // through to 2.
        if(WmqTransmissionProtocolTypes.LU6 == wmqClusterReceiverChannel.getTransportType()){
            pcfCmd.addParameter(1501, 1);
        }else if(WmqTransmissionProtocolTypes.NET_BIOS == wmqClusterReceiverChannel.getTransportType()){
            pcfCmd.addParameter(1501, 3);
        }else if(WmqTransmissionProtocolTypes.SPX == wmqClusterReceiverChannel.getTransportType()){
            pcfCmd.addParameter(1501, 4);
        }else{
            pcfCmd.addParameter(1501, 2);
        }

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getConnectionName())){
            pcfCmd.addParameter(3506, wmqClusterReceiverChannel.getConnectionName());
        }
        if (StringUtils.isNotBlank(wmqClusterReceiverChannel.getLocalCommunicationAddress())) {
            pcfCmd.addParameter(3520, wmqClusterReceiverChannel.getLocalCommunicationAddress());
        }
        // Header compression is sent as a one-element int list. SYSTEM gives [8], and any other
        // value or null gives [0].
        if(WmqHeaderCompression.SYSTEM == wmqClusterReceiverChannel.getHeaderCompression()){
            int[] list = new int[1];
            list[0] = 8;
            pcfCmd.addParameter(1575, list);
        }else{
            int[] list = new int[1];
            list[0] = 0;
            pcfCmd.addParameter(1575, list);
        }
        pcfCmd.addParameter(1510, wmqClusterReceiverChannel.getMaximumMessageLength());

        // One array is shared by every branch. Since exactly one branch runs, it always carries a
        // single code; for example, ZLIBHIGH gives [4] and null gives [0].
        int[] messageCompressionList = new int[1];
        if(WmqMessageCompression.RLE == wmqClusterReceiverChannel.getMessageCompression()){
            messageCompressionList[0] = 1;
            pcfCmd.addParameter(1576, messageCompressionList);
        }else if(WmqMessageCompression.ZLIBFAST == wmqClusterReceiverChannel.getMessageCompression()){
            messageCompressionList[0] = 2;
            pcfCmd.addParameter(1576, messageCompressionList);
        }else if(WmqMessageCompression.ZLIBHIGH == wmqClusterReceiverChannel.getMessageCompression()){
            messageCompressionList[0] = 4;
            pcfCmd.addParameter(1576, messageCompressionList);
        }else{
            messageCompressionList[0] = 0;
            pcfCmd.addParameter(1576, messageCompressionList);
        }
        //the timedout value is between 0 to 99999
        if( wmqClusterReceiverChannel.getKeepAliveInterval() > -1 &&  wmqClusterReceiverChannel.getKeepAliveInterval() <= 99999 ) {
            pcfCmd.addParameter(1566, wmqClusterReceiverChannel.getKeepAliveInterval());
        }
        // Only NORMAL maps to 1. Every other value, null included, sends 2.
        if(WmqNonpersistentMessageSpeed.NORMAL == wmqClusterReceiverChannel.getNonPersistentMessageSpeed()){
            pcfCmd.addParameter(1562, 1);
        }else{
            pcfCmd.addParameter(1562, 2);
        }

        pcfCmd.addParameter(1502, wmqClusterReceiverChannel.getBatchSize());

        pcfCmd.addParameter(1564 , wmqClusterReceiverChannel.getBatchInterval());

        pcfCmd.addParameter(1503 , wmqClusterReceiverChannel.getDisconnectInterval());

        if(WmqDataConversion.CONVERSION == wmqClusterReceiverChannel.getDataConversion()){
            pcfCmd.addParameter( 1515, 1);
        }else{
            pcfCmd.addParameter( 1515, 0);
        }

        pcfCmd.addParameter(1567, wmqClusterReceiverChannel.getBatchHeartBeatInterval());

        // Property control is sent only when the queue manager is not WMQ_60. In that case ALL
        // maps to 2, NONE to 1, and anything else, including null, to 0.
        if(wmqQmanager.getVersion() != WmqVersion.WMQ_60) {

            if(WmqChannelPropertyControl.ALL == wmqClusterReceiverChannel.getPropertyControl()){
                pcfCmd.addParameter(190, 2);
            }else if(WmqChannelPropertyControl.NONE == wmqClusterReceiverChannel.getPropertyControl()) {
                pcfCmd.addParameter(190, 1);
            }else{
                pcfCmd.addParameter(190, 0);
            }
        }

        pcfCmd.addParameter(1544, wmqClusterReceiverChannel.getMessageRetryCount());

        pcfCmd.addParameter(1545 , wmqClusterReceiverChannel.getMessageRetryInterval());

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getMessageRetryExitname())){
            pcfCmd.addParameter(3534, wmqClusterReceiverChannel.getMessageRetryExitname());
        }

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getMessageRetryExitUserData())){
            pcfCmd.addParameter(3535 , wmqClusterReceiverChannel.getMessageRetryExitUserData());
        }

        // Cluster name and namelist are both sent if both are set, because this step has no
        // mutual-exclusion check like the alias queue step.
        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getClusterName())){
            pcfCmd.addParameter(2029, wmqClusterReceiverChannel.getClusterName());
        }

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getClusterNamelist())){
            pcfCmd.addParameter(2030, wmqClusterReceiverChannel.getClusterNamelist());
        }

        // Network priority and the workload rank, priority and weight are sent as given, with no
        // range check here.
        pcfCmd.addParameter(1565, wmqClusterReceiverChannel.getNetworkPriority());

        pcfCmd.addParameter(1577, wmqClusterReceiverChannel.getClusterWorkloadChannelRank());

        pcfCmd.addParameter(1578, wmqClusterReceiverChannel.getClusterWorkloadChannelPriority());

        pcfCmd.addParameter(1579, wmqClusterReceiverChannel.getClusterWorkloadChannelWeight());

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getMcaUserID())){
            pcfCmd.addParameter(3527, wmqClusterReceiverChannel.getMcaUserID());
        }

        if(WmqChannelMCAType.THREAD == wmqClusterReceiverChannel.getMcaType()){
            pcfCmd.addParameter(1517, 2);
        }else{
            pcfCmd.addParameter(1517, 1);
        }

        // Exit names and exit user data are comma-separated lists, so "exitA,exitB" is sent as two
        // entries. Each list is split independently, and their entry counts are not checked
        // against each other.
        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getSendExit())){
            String[] sendExitList =  StringUtils.split(wmqClusterReceiverChannel.getSendExit(),",");
            pcfCmd.addParameter(3510,sendExitList);
        }

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getSendExitUserData())){
            String[] sendExitUserDataList =  StringUtils.split(wmqClusterReceiverChannel.getSendExitUserData(),",");
            pcfCmd.addParameter(3515, sendExitUserDataList);
        }

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getReceiveExit())){
            String[] receiveExitList =  StringUtils.split(wmqClusterReceiverChannel.getReceiveExit(),",");
            pcfCmd.addParameter(3511, receiveExitList);
        }

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getReceiveExitUserData())){
            String[] receiveExitUserDataList =  StringUtils.split(wmqClusterReceiverChannel.getReceiveExitUserData(),",");
            pcfCmd.addParameter(3516, receiveExitUserDataList);
        }

        // The security exit and its user data are sent as single strings and are not split on
        // commas.
        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getSecurityExit())){
            pcfCmd.addParameter(3508, wmqClusterReceiverChannel.getSecurityExit());
        }
        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getSecurityExitUserData())){
            pcfCmd.addParameter(3513, wmqClusterReceiverChannel.getSecurityExitUserData());
        }

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getMessageExitName())){
            String[] messageExitList = StringUtils.split(wmqClusterReceiverChannel.getMessageExitName(),",");
            pcfCmd.addParameter(3509,  messageExitList);
        }

        if(StringUtils.isNotBlank(wmqClusterReceiverChannel.getMessageExitUserData())){
            String[] messageExitUserList =  StringUtils.split(wmqClusterReceiverChannel.getMessageExitUserData(),",");
            pcfCmd.addParameter(3514, messageExitUserList);
        }

        pcfCmd.addParameter(1505, wmqClusterReceiverChannel.getShortRetryCount());

        pcfCmd.addParameter(1504, wmqClusterReceiverChannel.getShortRetryInterval());

        pcfCmd.addParameter(1507, wmqClusterReceiverChannel.getLongRetryCount());

        pcfCmd.addParameter(1506, wmqClusterReceiverChannel.getLongRetryInterval());

        // HIGH, LOW, MEDIUM and OFF have explicit codes, and any other value or null sends -3.
        // Channel statistics below use the same mapping.
        if(WmqChannelMonitoring.HIGH == wmqClusterReceiverChannel.getChannelMonitoring()){
            pcfCmd.addParameter(122, 65);
        }else if(WmqChannelMonitoring.LOW == wmqClusterReceiverChannel.getChannelMonitoring()){
            pcfCmd.addParameter(122, 17);
        }else if(WmqChannelMonitoring.MEDIUM == wmqClusterReceiverChannel.getChannelMonitoring()){
            pcfCmd.addParameter(122, 33);
        }else if(WmqChannelMonitoring.OFF == wmqClusterReceiverChannel.getChannelMonitoring()){
            pcfCmd.addParameter(122, 0);
        }else{
            pcfCmd.addParameter(122, -3);
        }

        if(WmqChannelStatisticTypes.HIGH == wmqClusterReceiverChannel.getChannelStatistics()){
            pcfCmd.addParameter(129, 65);
        }else if(WmqChannelStatisticTypes.LOW == wmqClusterReceiverChannel.getChannelStatistics()){
            pcfCmd.addParameter(129, 17);
        }else if(WmqChannelStatisticTypes.MEDIUM == wmqClusterReceiverChannel.getChannelStatistics()){
            pcfCmd.addParameter(129, 33);
        }else if(WmqChannelStatisticTypes.OFF == wmqClusterReceiverChannel.getChannelStatistics()){
            pcfCmd.addParameter(129, 0);
        }else{
            pcfCmd.addParameter(129, -3);
        }

        // The cipher spec is sent as the value's toString text and is omitted when null.
        if(wmqClusterReceiverChannel.getSslCipherSpecification() != null){
            pcfCmd.addParameter( 3544,wmqClusterReceiverChannel.getSslCipherSpecification().toString());
        }
        // Only OPTIONAL sends 1. Null or any other value sends 0.
        if(WmqSSLClientAuthentication.OPTIONAL == wmqClusterReceiverChannel.getSslClientAuth()){
            pcfCmd.addParameter(1568,1);
        }else{
            pcfCmd.addParameter(1568,0);
        }
    }

    /**
     * Falls back to a generic text when the queue manager has no name.
     */
    @Override
    public String getDescription() {
        if 	(wmqQmanager.getQueueManagerName() != null) {
            return "Creating ClusterReceiverChannel \""+wmqClusterReceiverChannel.getChannelName() +"\" is created on QueueManager \"" + wmqQmanager.getQueueManagerName()+"\"";
        } else {
            return "Creating ClusterReceiverChannel Step";
        }
    }

    @Override
    protected String getSuccessMessage() {
        return "The ClusterReceiverChannel \""+wmqClusterReceiverChannel.getChannelName() +"\" is created on QueueManager \"" + wmqQmanager.getQueueManagerName()+"\"";

    }
}
