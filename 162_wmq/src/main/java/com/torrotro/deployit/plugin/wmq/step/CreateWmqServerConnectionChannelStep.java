/*
 * Builds the PCF request that creates one server-connection channel on a queue manager. init
 * stores the command code in the inherited mqCommand field, and setPCFMessageParameters turns each
 * channel setting into a numbered PCF parameter. Enum settings are mapped to integer codes, and
 * optional string settings are left out when blank. The queue manager's version decides whether
 * the instance and sharing settings are sent, and both text methods read the same channel and
 * queue manager fields held by the step.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqServerConnectionChannel;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMessageCompression;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMonitoring;
import com.torrotro.deployit.plugin.wmq.enums.WmqHeaderCompression;
import com.torrotro.deployit.plugin.wmq.enums.WmqSSLClientAuthentication;
import com.torrotro.deployit.plugin.wmq.enums.WmqTransmissionProtocolTypes;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;
import com.torrotro.deployit.plugin.wmq.utils.StringUtils;

public class CreateWmqServerConnectionChannelStep extends BaseWmqStep {
	/**
	 * Channel definition read on every call to setPCFMessageParameters and to both text methods.
	 */
	public WmqServerConnectionChannel wmqServerConnectionChannel;
	
	public CreateWmqServerConnectionChannelStep(
			WmqServerConnectionChannel wmqServerConnectionChannel,
			WmqQueueManager wmqQmanager) {
		this.wmqServerConnectionChannel = wmqServerConnectionChannel;
		this.wmqQmanager = wmqQmanager;
	}

	@Override
	protected void init() {
		mqCommand = 23;
	}

	@Override
	public void setPCFMessageParameters(PCFMessage pcfCmd) {
		pcfCmd.addParameter(3501,
				wmqServerConnectionChannel.getChannelName());
		// Fixed value, not taken from the channel definition.
		pcfCmd.addParameter(1511,
				7);
		// The description is optional: a blank value leaves the parameter out instead of sending
		// it.
		if (StringUtils.isNotBlank(wmqServerConnectionChannel.getDescription())) {
			pcfCmd.addParameter(3502, wmqServerConnectionChannel
					.getDescription());
		}

		// The enum is compared with ==, so a null or unlisted transport type falls through to the
		// else branch and sends 2.
		if (WmqTransmissionProtocolTypes.LU6 == wmqServerConnectionChannel
				.getTransportType()) {
			pcfCmd.addParameter(1501,
					1);
		} else if (WmqTransmissionProtocolTypes.NET_BIOS == wmqServerConnectionChannel
				.getTransportType()) {
			pcfCmd.addParameter(1501,
					3);
		} else if (WmqTransmissionProtocolTypes.SPX == wmqServerConnectionChannel
				.getTransportType()) {
			pcfCmd.addParameter(1501,
					4);
		} else {
			pcfCmd.addParameter(1501,
					2);
		}

		// Header compression goes as a one-element int array: SYSTEM sends {8}, and any other
		// value, null included, sends {0}.
		if (WmqHeaderCompression.SYSTEM == wmqServerConnectionChannel
				.getHeaderCompression()) {
			pcfCmd.addParameter(1575,
					new int[] { 8 });
		} else {
			pcfCmd.addParameter(1575,
					new int[] { 0 });
		}

		pcfCmd.addParameter(1563,
				wmqServerConnectionChannel.getHeartBeatInterval());

		// The three instance and sharing parameters are sent for every version except WMQ_60,
		// including a null version.
		if (this.wmqQmanager.getVersion() != WmqVersion.WMQ_60) {
			pcfCmd.addParameter(1618,
					wmqServerConnectionChannel.getMaximumInstances());
			pcfCmd.addParameter(1619,
					wmqServerConnectionChannel.getMaximumInstancesPerClient());
			pcfCmd.addParameter(1615,
					wmqServerConnectionChannel.getSharingConversations());
		}

		// Keep-alive is sent only when it lies in 0..99999 inclusive; for example, -1 or 100000 is
		// left out and 0 is sent.
		if (wmqServerConnectionChannel.getKeepAliveInterval() > -1
				&& wmqServerConnectionChannel.getKeepAliveInterval() <= 99999) {
			pcfCmd.addParameter(1566,
					wmqServerConnectionChannel.getKeepAliveInterval());
		}

		pcfCmd.addParameter(1510,
				wmqServerConnectionChannel.getMaximumMessageLength());

		// One single-element array carries whichever code applies: ANY, RLE, ZLIBFAST and ZLIBHIGH
		// give 268435455, 1, 2 and 4, and anything else, null included, gives 0.
		int[] messageCompressionList = new int[1];
		if (WmqChannelMessageCompression.ANY == wmqServerConnectionChannel
				.getMessageCompression()) {
			messageCompressionList[0] = 268435455;
			pcfCmd.addParameter(1576,
					messageCompressionList);
		} else if (WmqChannelMessageCompression.RLE == wmqServerConnectionChannel
				.getMessageCompression()) {
			messageCompressionList[0] = 1;
			pcfCmd.addParameter(1576,
					messageCompressionList);
		} else if (WmqChannelMessageCompression.ZLIBFAST == wmqServerConnectionChannel
				.getMessageCompression()) {
			messageCompressionList[0] = 2;
			pcfCmd.addParameter(1576,
					messageCompressionList);
		} else if (WmqChannelMessageCompression.ZLIBHIGH == wmqServerConnectionChannel
				.getMessageCompression()) {
			messageCompressionList[0] = 4;
			pcfCmd.addParameter(1576,
					messageCompressionList);
		} else {
			messageCompressionList[0] = 0;
			pcfCmd.addParameter(1576,
					messageCompressionList);
		}

		// The MCA user is optional and omitted when blank.
		if (StringUtils.isNotBlank(wmqServerConnectionChannel.getMcaUserID())) {
			pcfCmd.addParameter(3527,
					wmqServerConnectionChannel.getMcaUserID());
		}

		// Exit names are held as one comma-separated string and split on "," so each part goes as
		// its own list element; the user-data lists below are split the same way and are sent
		// independently of the exit lists.
		if (StringUtils.isNotBlank(wmqServerConnectionChannel.getSendExit())) {
			String[] sendExitList = StringUtils.split(wmqServerConnectionChannel.getSendExit(),
					",");
			pcfCmd.addParameter(3510, sendExitList);
		}

		if (StringUtils.isNotBlank(wmqServerConnectionChannel.getSendExitUserData())) {
			String[] sendExitUserDataList = StringUtils
					.split(wmqServerConnectionChannel.getSendExitUserData(), ",");
			pcfCmd.addParameter(3515,
					sendExitUserDataList);
		}

		if (StringUtils.isNotBlank(wmqServerConnectionChannel.getReceiveExit())) {
			String[] receiveExitList = StringUtils
					.split(wmqServerConnectionChannel.getReceiveExit(), ",");
			pcfCmd.addParameter(3511, receiveExitList);
		}

		if (StringUtils.isNotBlank(wmqServerConnectionChannel.getReceiveExitUserData())) {
			String[] receiveExitUserDataList = StringUtils
					.split(wmqServerConnectionChannel.getReceiveExitUserData(), ",");
			pcfCmd.addParameter(3516,
					receiveExitUserDataList);
		}

		// Unlike the send and receive exits, the security exit and its user data go as single
		// strings, not split.
		if (StringUtils.isNotBlank(wmqServerConnectionChannel.getSecurityExit())) {
			pcfCmd.addParameter(3508,
					wmqServerConnectionChannel.getSecurityExit());
		}

		if (StringUtils.isNotBlank(wmqServerConnectionChannel.getSecurityExitUserData())) {
			pcfCmd.addParameter(3513,
					wmqServerConnectionChannel.getSecurityExitUserData());
		}

		// Monitoring maps HIGH, LOW, MEDIUM and OFF to 65, 17, 33 and 0; a null or any other value
		// sends -3.
		if (WmqChannelMonitoring.HIGH == wmqServerConnectionChannel
				.getChannelMonitoring()) {
			pcfCmd.addParameter(122,
					65);
		} else if (WmqChannelMonitoring.LOW == wmqServerConnectionChannel
				.getChannelMonitoring()) {
			pcfCmd.addParameter(122, 17);
		} else if (WmqChannelMonitoring.MEDIUM == wmqServerConnectionChannel
				.getChannelMonitoring()) {
			pcfCmd.addParameter(122,
					33);
		} else if (WmqChannelMonitoring.OFF == wmqServerConnectionChannel
				.getChannelMonitoring()) {
			pcfCmd.addParameter(122, 0);
		} else {
			pcfCmd.addParameter(122,
					-3);
		}

		// The cipher is sent as the value's toString text and is left out entirely when null.
		if (wmqServerConnectionChannel.getSslCipherSpecification() != null) {
			pcfCmd.addParameter(3544,
					wmqServerConnectionChannel.getSslCipherSpecification().toString());
		}

		// Only OPTIONAL sends 1; every other value, null included, sends 0.
		if (WmqSSLClientAuthentication.OPTIONAL == wmqServerConnectionChannel
				.getSslClientAuth()) {
			pcfCmd.addParameter(1568,
					1);
		} else {
			pcfCmd.addParameter(1568,
					0);
		}
	}

	@Override
	public String getDescription() {
		// Falls back to a generic label when the queue manager has no name.
		if (wmqQmanager.getQueueManagerName() != null) {
			return "Creating ServerConnectionChannel \""
					+ wmqServerConnectionChannel.getChannelName()
					+ "\" on QueueManager \""
					+ wmqQmanager.getQueueManagerName() + "\"";
		}
		return "Creating ServerConnectionChannel Step";
	}

	@Override
	protected String getSuccessMessage() {
		return "The ServerConnectionChannel \""
				+ wmqServerConnectionChannel.getChannelName()
				+ "\" is created on QueueManager \""
				+ wmqQmanager.getQueueManagerName() + "\"";
	}
}
