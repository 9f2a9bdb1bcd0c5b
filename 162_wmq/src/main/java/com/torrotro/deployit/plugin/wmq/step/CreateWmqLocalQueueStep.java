/*
 * Builds the PCF command that creates a local queue on a queue manager, using the settings of a
 * WmqLocalQueue configuration item. The constructor stores the queue item and its queue manager,
 * and init fixes the command code, which is held in the inherited mqCommand field.
 * setPCFMessageParameters turns each queue attribute into a PCF parameter. The name, the type and
 * the numeric limits are always sent. Enum attributes are sent only when they match a listed
 * constant, and text attributes only when they are non-empty. Three attributes are skipped for
 * WMQ_60 queue managers. getDescription and getSuccessMessage build the step's progress and result
 * text from the same two objects.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.plugin.wmq.ci.WmqLocalQueue;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqCLWLUseQueue;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultBindType;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultInputOpenOption;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultPersistence;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultPutResponseType;
import com.torrotro.deployit.plugin.wmq.enums.WmqDefaultReadAhead;
import com.torrotro.deployit.plugin.wmq.enums.WmqDistributionLists;
import com.torrotro.deployit.plugin.wmq.enums.WmqGetMessages;
import com.torrotro.deployit.plugin.wmq.enums.WmqHardengetBackout;
import com.torrotro.deployit.plugin.wmq.enums.WmqMessageDeliverySequence;
import com.torrotro.deployit.plugin.wmq.enums.WmqNPMClass;
import com.torrotro.deployit.plugin.wmq.enums.WmqPropertyControl;
import com.torrotro.deployit.plugin.wmq.enums.WmqPutMessage;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueAccounting;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueDepthHighEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueDepthLowEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueDepthMaxEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueMonitoring;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueServiceIntervalEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueStatistics;
import com.torrotro.deployit.plugin.wmq.enums.WmqScope;
import com.torrotro.deployit.plugin.wmq.enums.WmqShareability;
import com.torrotro.deployit.plugin.wmq.enums.WmqTriggerControl;
import com.torrotro.deployit.plugin.wmq.enums.WmqTriggerType;
import com.torrotro.deployit.plugin.wmq.enums.WmqUsage;
import com.torrotro.deployit.plugin.wmq.enums.WmqVersion;
import com.torrotro.deployit.plugin.wmq.utils.MQPluginException;
import com.torrotro.deployit.plugin.wmq.utils.StringUtils;

/**
 * This step will create a WMQLocal Queue
 */

public class CreateWmqLocalQueueStep extends BaseWmqStep {

	/**
	 * Queue item whose getters supply every parameter value and the queue name used in both
	 * messages. setPCFMessageParameters and getSuccessMessage read it without a null check, so a
	 * null value fails there with a NullPointerException.
	 */
	public WmqLocalQueue wmqLocalQueue;

	@Override
	protected void init() {

		// Sets the inherited command code to the PCF create-queue command, so that every parameter
		// added in setPCFMessageParameters describes the new queue.
		this.mqCommand = MQConstants.MQCMD_CREATE_Q;

	}

	/**
	 * Neither argument is checked. The queue manager goes into the inherited wmqQmanager field,
	 * which later decides the version gate in setPCFMessageParameters and supplies the manager
	 * name in both messages.
	 */
	public CreateWmqLocalQueueStep(WmqLocalQueue wmqLocalQueue,
			WmqQueueManager wmqQmanager) {
		this.wmqLocalQueue = wmqLocalQueue;
		this.wmqQmanager = wmqQmanager;

	}

	/**
	 * This methods sets PCFMessage Parameters
	 * 
	 * @throws MQPluginException
	 */
	@Override
	public void setPCFMessageParameters(PCFMessage pcfCmd)
			throws MQPluginException {

		// The queue name and the local queue type are added on every call. The type is fixed
		// because this step only ever creates local queues.
		pcfCmd.addParameter(MQConstants.MQCA_Q_NAME,
				wmqLocalQueue.getQueueName());
		pcfCmd.addParameter(MQConstants.MQIA_Q_TYPE, MQConstants.MQQT_LOCAL);
		// Each enum attribute below follows the same pattern. The constant sits on the left of ==,
		// so a null getter result simply matches nothing. If the value is null or matches none of
		// the listed constants, no parameter is added and the command carries no value for that
		// attribute.
		if (WmqDefaultPersistence.PERSISTENT == wmqLocalQueue
				.getDefaultPersistence())
			pcfCmd.addParameter(MQConstants.MQIA_DEF_PERSISTENCE,
					MQConstants.MQPER_PERSISTENT);
		else if (WmqDefaultPersistence.NOT_PERSISTENT == wmqLocalQueue
				.getDefaultPersistence())
			pcfCmd.addParameter(MQConstants.MQIA_DEF_PERSISTENCE,
					MQConstants.MQPER_NOT_PERSISTENT);

		// Only the queue-manager and cell scopes are mapped. Any other scope value leaves
		// MQIA_SCOPE out of the command.
		if (WmqScope.QUEUE_MANAGER == wmqLocalQueue.getScope())
			pcfCmd.addParameter(MQConstants.MQIA_SCOPE,
					MQConstants.MQSCO_Q_MGR);
		else if (WmqScope.CELL == wmqLocalQueue.getScope())
			pcfCmd.addParameter(MQConstants.MQIA_SCOPE, MQConstants.MQSCO_CELL);

		// Numeric attributes such as rank, priorities and default priority are passed through
		// exactly as the getters return them, including 0. Nothing here checks their range.
		pcfCmd.addParameter(MQConstants.MQIA_CLWL_Q_RANK,
				wmqLocalQueue.getClwlQueueRank());
		pcfCmd.addParameter(MQConstants.MQIA_CLWL_Q_PRIORITY,
				wmqLocalQueue.getClwlQueuePriority());
		pcfCmd.addParameter(MQConstants.MQIA_DEF_PRIORITY,
				wmqLocalQueue.getDefaultPriority());

		// Put inhibition is a two-way mapping: ALLOWED or INHIBITED. Any other value sends
		// nothing.
		if (WmqPutMessage.ALLOWED == wmqLocalQueue.getPutMessages())
			pcfCmd.addParameter(MQConstants.MQIA_INHIBIT_PUT,
					MQConstants.MQQA_PUT_ALLOWED);
		else if (WmqPutMessage.INHIBITED == wmqLocalQueue.getPutMessages())
			pcfCmd.addParameter(MQConstants.MQIA_INHIBIT_PUT,
					MQConstants.MQQA_PUT_INHIBITED);

		// Put response type, property control and read-ahead are sent only when the version is not
		// WMQ_60. Because the test is "not equal", a null version or any other version enters this
		// block. For example, a WMQ_60 manager receives none of the three, while an unset version
		// receives all three.
		if (this.wmqQmanager.getVersion() != WmqVersion.WMQ_60) {

			if (WmqDefaultPutResponseType.SYNCHRONOUS == this.wmqLocalQueue
					.getDefaultPutResponseType()) {
				pcfCmd.addParameter(MQConstants.MQIA_DEF_PUT_RESPONSE_TYPE,
						MQConstants.MQPRT_SYNC_RESPONSE);
			} else if (WmqDefaultPutResponseType.ASYNCHRONOUS == this.wmqLocalQueue
					.getDefaultPutResponseType()) {
				pcfCmd.addParameter(MQConstants.MQIA_DEF_PUT_RESPONSE_TYPE,
						MQConstants.MQPRT_ASYNC_RESPONSE);
			}

			// Four property-control choices map one-to-one onto the MQPROP constants. The
			// COMPATABILITY constant is sent as MQPROP_COMPATIBILITY.
			if (WmqPropertyControl.COMPATABILITY == this.wmqLocalQueue
					.getPropertyControl()) {
				pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL,
						MQConstants.MQPROP_COMPATIBILITY);
			} else if (WmqPropertyControl.NONE == this.wmqLocalQueue
					.getPropertyControl()) {
				pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL,
						MQConstants.MQPROP_NONE);
			} else if (WmqPropertyControl.ALL == this.wmqLocalQueue
					.getPropertyControl()) {
				pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL,
						MQConstants.MQPROP_ALL);
			} else if (WmqPropertyControl.FORCE_MQ_RFH2 == this.wmqLocalQueue
					.getPropertyControl()) {
				pcfCmd.addParameter(MQConstants.MQIA_PROPERTY_CONTROL,
						MQConstants.MQPROP_FORCE_MQRFH2);
			}

			// Read-ahead has three states. DISABLED is mapped separately from NO.
			if (WmqDefaultReadAhead.YES == this.wmqLocalQueue
					.getDefaultReadAhead()) {
				pcfCmd.addParameter(MQConstants.MQIA_DEF_READ_AHEAD,
						MQConstants.MQREADA_YES);
			} else if (WmqDefaultReadAhead.NO == this.wmqLocalQueue
					.getDefaultReadAhead()) {
				pcfCmd.addParameter(MQConstants.MQIA_DEF_READ_AHEAD,
						MQConstants.MQREADA_NO);
			} else if (WmqDefaultReadAhead.DISABLED == this.wmqLocalQueue
					.getDefaultReadAhead()) {
				pcfCmd.addParameter(MQConstants.MQIA_DEF_READ_AHEAD,
						MQConstants.MQREADA_DISABLED);
			}

		}

		// Get inhibition mirrors the put-inhibition mapping above.
		if (WmqGetMessages.ALLOWED == wmqLocalQueue.getGetMessages())
			pcfCmd.addParameter(MQConstants.MQIA_INHIBIT_GET,
					MQConstants.MQQA_GET_ALLOWED);
		else if (WmqGetMessages.INHIBITED == wmqLocalQueue.getGetMessages())
			pcfCmd.addParameter(MQConstants.MQIA_INHIBIT_GET,
					MQConstants.MQQA_GET_INHIBITED);

		// The description is added only when StringUtils.isNotBlank accepts it. A null or blank
		// description therefore sends no MQCA_Q_DESC.
		if (StringUtils.isNotBlank(wmqLocalQueue.getDescription()))
			pcfCmd.addParameter(MQConstants.MQCA_Q_DESC,
					wmqLocalQueue.getDescription());

		// Maximum depth and maximum message length are always sent, even when their value is 0.
		pcfCmd.addParameter(MQConstants.MQIA_MAX_Q_DEPTH,
				wmqLocalQueue.getMaxQueueDepth());
		pcfCmd.addParameter(MQConstants.MQIA_MAX_MSG_LENGTH,
				wmqLocalQueue.getMaxMessageLength());

		// The default input open option maps onto MQOO_INPUT_EXCLUSIVE or MQOO_INPUT_SHARED. Any
		// other value is omitted.
		if (WmqDefaultInputOpenOption.INPUT_EXCLUSIVE == this.wmqLocalQueue
				.getDefaultInputOpenOption()) {
			pcfCmd.addParameter(MQConstants.MQIA_DEF_INPUT_OPEN_OPTION,
					MQConstants.MQOO_INPUT_EXCLUSIVE);
		} else if (WmqDefaultInputOpenOption.INPUT_SHARED == this.wmqLocalQueue
				.getDefaultInputOpenOption()) {
			pcfCmd.addParameter(MQConstants.MQIA_DEF_INPUT_OPEN_OPTION,
					MQConstants.MQOO_INPUT_SHARED);
		}

		if (WmqShareability.SHAREABLE == this.wmqLocalQueue.getShareability()) {
			pcfCmd.addParameter(MQConstants.MQIA_SHAREABILITY,
					MQConstants.MQQA_SHAREABLE);

		} else if (WmqShareability.NOT_SHAREABLE == this.wmqLocalQueue
				.getShareability()) {
			pcfCmd.addParameter(MQConstants.MQIA_SHAREABILITY,
					MQConstants.MQQA_NOT_SHAREABLE);
		}

		// The retention interval is always sent as the raw integer.
		pcfCmd.addParameter(MQConstants.MQIA_RETENTION_INTERVAL,
				wmqLocalQueue.getRetentionInterval());

		if (WmqDistributionLists.SUPPORTED == this.wmqLocalQueue
				.getDistributionLists()) {
			pcfCmd.addParameter(MQConstants.MQIA_DIST_LISTS,
					MQConstants.MQDL_SUPPORTED);
		} else if (WmqDistributionLists.NOT_SUPPORTED == this.wmqLocalQueue
				.getDistributionLists()) {
			pcfCmd.addParameter(MQConstants.MQIA_DIST_LISTS,
					MQConstants.MQDL_NOT_SUPPORTED);
		}

		// The cluster-workload use-queue setting has three choices: as the queue manager, ANY, or
		// LOCAL.
		if (WmqCLWLUseQueue.QUEUE_MANAGER == this.wmqLocalQueue
				.getClwlUseQueue()) {
			pcfCmd.addParameter(MQConstants.MQIA_CLWL_USEQ,
					MQConstants.MQCLWL_USEQ_AS_Q_MGR);
		} else if (WmqCLWLUseQueue.ANY == this.wmqLocalQueue.getClwlUseQueue()) {
			pcfCmd.addParameter(MQConstants.MQIA_CLWL_USEQ,
					MQConstants.MQCLWL_USEQ_ANY);
		} else if (WmqCLWLUseQueue.LOCAL == this.wmqLocalQueue
				.getClwlUseQueue()) {
			pcfCmd.addParameter(MQConstants.MQIA_CLWL_USEQ,
					MQConstants.MQCLWL_USEQ_LOCAL);
		}

		// Trigger control maps only OFF and ON.
		if (WmqTriggerControl.OFF == this.wmqLocalQueue.getTriggerControl()) {
			pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_CONTROL,
					MQConstants.MQTC_OFF);
		} else if (WmqTriggerControl.ON == this.wmqLocalQueue
				.getTriggerControl()) {
			pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_CONTROL,
					MQConstants.MQTC_ON);
		}

		// All four trigger types, including NONE, are sent explicitly when chosen. Only an
		// unmatched value is left out.
		if (WmqTriggerType.DEPTH == this.wmqLocalQueue.getTriggerType()) {
			pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_TYPE,
					MQConstants.MQTT_DEPTH);
		} else if (WmqTriggerType.EVERY == this.wmqLocalQueue.getTriggerType()) {
			pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_TYPE,
					MQConstants.MQTT_EVERY);
		} else if (WmqTriggerType.FIRST == this.wmqLocalQueue.getTriggerType()) {
			pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_TYPE,
					MQConstants.MQTT_FIRST);
		} else if (WmqTriggerType.NONE == this.wmqLocalQueue.getTriggerType()) {
			pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_TYPE,
					MQConstants.MQTT_NONE);
		}

		// A trigger depth of 0 counts as unset and is not sent. A depth of 5 is sent as 5, and
		// negative values are sent too.
		if (this.wmqLocalQueue.getTriggerDepth() != 0) {
			pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_DEPTH,
					wmqLocalQueue.getTriggerDepth());
		}

		// The trigger message priority is sent on every call, unlike the trigger depth.
		pcfCmd.addParameter(MQConstants.MQIA_TRIGGER_MSG_PRIORITY,
				wmqLocalQueue.getTriggerMessagePriority());

		// Trigger data is tested for null and the empty string only. Unlike the description, a
		// value made only of spaces passes this check and is sent.
		if (wmqLocalQueue.getTriggerData() != null
				&& !("".equals(wmqLocalQueue.getTriggerData()))) {
			pcfCmd.addParameter(MQConstants.MQCA_TRIGGER_DATA,
					wmqLocalQueue.getTriggerData());
		}

		// The initiation queue name uses the same null-or-empty test as the trigger data.
		if (wmqLocalQueue.getInitiationQueue() != null
				&& !("".equals(wmqLocalQueue.getInitiationQueue()))) {
			pcfCmd.addParameter(MQConstants.MQCA_INITIATION_Q_NAME,
					wmqLocalQueue.getInitiationQueue());
		}

		// The process name also uses the null-or-empty test, so a value of spaces is still sent.
		if (wmqLocalQueue.getProcessName() != null
				&& !("".equals(wmqLocalQueue.getProcessName()))) {
			pcfCmd.addParameter(MQConstants.MQCA_PROCESS_NAME,
					wmqLocalQueue.getProcessName());
		}

		// Max-depth events take MQEVR_ENABLED or MQEVR_DISABLED. The high and low event settings
		// below use the same two values.
		if (WmqQueueDepthMaxEvents.ENABLED == this.wmqLocalQueue
				.getQueueDepthMaxEvents()) {
			pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_MAX_EVENT,
					MQConstants.MQEVR_ENABLED);
		} else if (WmqQueueDepthMaxEvents.DISABLED == this.wmqLocalQueue
				.getQueueDepthMaxEvents()) {
			pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_MAX_EVENT,
					MQConstants.MQEVR_DISABLED);
		}

		if (WmqQueueDepthHighEvents.ENABLED == this.wmqLocalQueue
				.getQueueDepthHighEvents()) {
			pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_HIGH_EVENT,
					MQConstants.MQEVR_ENABLED);
		} else if (WmqQueueDepthHighEvents.DISABLED == this.wmqLocalQueue
				.getQueueDepthHighEvents()) {
			pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_HIGH_EVENT,
					MQConstants.MQEVR_DISABLED);
		}

		// The high and low depth limits are always sent, whether or not their events are enabled.
		pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_HIGH_LIMIT,
				wmqLocalQueue.getQueueDepthHighLimit());
		pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_LOW_LIMIT,
				wmqLocalQueue.getQueueDepthLowLimit());

		if (WmqQueueDepthLowEvents.ENABLED == this.wmqLocalQueue
				.getQueueDepthLowEvents()) {
			pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_LOW_EVENT,
					MQConstants.MQEVR_ENABLED);
		} else if (WmqQueueDepthLowEvents.DISABLED == this.wmqLocalQueue
				.getQueueDepthLowEvents()) {
			pcfCmd.addParameter(MQConstants.MQIA_Q_DEPTH_LOW_EVENT,
					MQConstants.MQEVR_DISABLED);
		}

		// Service-interval events have three states: HIGH, OK and NONE.
		if (WmqQueueServiceIntervalEvents.HIGH == this.wmqLocalQueue
				.getQueueServiceIntervalEvents()) {
			pcfCmd.addParameter(MQConstants.MQIA_Q_SERVICE_INTERVAL_EVENT,
					MQConstants.MQQSIE_HIGH);
		} else if (WmqQueueServiceIntervalEvents.OK == this.wmqLocalQueue
				.getQueueServiceIntervalEvents()) {
			pcfCmd.addParameter(MQConstants.MQIA_Q_SERVICE_INTERVAL_EVENT,
					MQConstants.MQQSIE_OK);
		} else if (WmqQueueServiceIntervalEvents.NONE == this.wmqLocalQueue
				.getQueueServiceIntervalEvents()) {
			pcfCmd.addParameter(MQConstants.MQIA_Q_SERVICE_INTERVAL_EVENT,
					MQConstants.MQQSIE_NONE);
		}

		// The service interval is always sent as the raw integer.
		pcfCmd.addParameter(MQConstants.MQIA_Q_SERVICE_INTERVAL,
				wmqLocalQueue.getQueueServiceInterval());

		// The backout requeue queue is added only when it is neither null nor empty.
		if (wmqLocalQueue.getBackoutRequeueQueue() != null
				&& !("".equals(wmqLocalQueue.getBackoutRequeueQueue()))) {
			pcfCmd.addParameter(MQConstants.MQCA_BACKOUT_REQ_Q_NAME,
					wmqLocalQueue.getBackoutRequeueQueue());
		}

		// The backout threshold is always sent, including 0.
		pcfCmd.addParameter(MQConstants.MQIA_BACKOUT_THRESHOLD,
				wmqLocalQueue.getBackoutThreshold());
		// Backout hardening is a two-way choice between hardened and not hardened.
		if (WmqHardengetBackout.HARDENED == this.wmqLocalQueue
				.getHardengetBackout()) {
			pcfCmd.addParameter(MQConstants.MQIA_HARDEN_GET_BACKOUT,
					MQConstants.MQQA_BACKOUT_HARDENED);
		} else if (WmqHardengetBackout.NOT_HARDENED == this.wmqLocalQueue
				.getHardengetBackout()) {
			pcfCmd.addParameter(MQConstants.MQIA_HARDEN_GET_BACKOUT,
					MQConstants.MQQA_BACKOUT_NOT_HARDENED);
		}

		// The non-persistent message class maps NORMAL and HIGH.
		if (WmqNPMClass.NORMAL == this.wmqLocalQueue.getNpmClass()) {
			pcfCmd.addParameter(MQConstants.MQIA_NPM_CLASS,
					MQConstants.MQNPM_CLASS_NORMAL);
		} else if (WmqNPMClass.HIGH == this.wmqLocalQueue.getNpmClass()) {
			pcfCmd.addParameter(MQConstants.MQIA_NPM_CLASS,
					MQConstants.MQNPM_CLASS_HIGH);
		}

		// Queue monitoring has five choices. QUEUE_MANAGER sends MQMON_Q_MGR, and OFF sends
		// MQMON_OFF.
		if (WmqQueueMonitoring.HIGH == this.wmqLocalQueue.getQueueMonitoring()) {
			pcfCmd.addParameter(MQConstants.MQIA_MONITORING_Q,
					MQConstants.MQMON_HIGH);
		} else if (WmqQueueMonitoring.LOW == this.wmqLocalQueue
				.getQueueMonitoring()) {
			pcfCmd.addParameter(MQConstants.MQIA_MONITORING_Q,
					MQConstants.MQMON_LOW);
		} else if (WmqQueueMonitoring.MEDIUM == this.wmqLocalQueue
				.getQueueMonitoring()) {
			pcfCmd.addParameter(MQConstants.MQIA_MONITORING_Q,
					MQConstants.MQMON_MEDIUM);
		} else if (WmqQueueMonitoring.QUEUE_MANAGER == this.wmqLocalQueue
				.getQueueMonitoring()) {
			pcfCmd.addParameter(MQConstants.MQIA_MONITORING_Q,
					MQConstants.MQMON_Q_MGR);
		} else if (WmqQueueMonitoring.OFF == this.wmqLocalQueue
				.getQueueMonitoring()) {
			pcfCmd.addParameter(MQConstants.MQIA_MONITORING_Q,
					MQConstants.MQMON_OFF);
		}

		// Statistics and accounting, below, reuse the MQMON_ON, MQMON_OFF and MQMON_Q_MGR values,
		// each with three choices.
		if (WmqQueueStatistics.ON == this.wmqLocalQueue.getQueueStatistics()) {
			pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_Q,
					MQConstants.MQMON_ON);
		} else if (WmqQueueStatistics.OFF == this.wmqLocalQueue
				.getQueueStatistics()) {
			pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_Q,
					MQConstants.MQMON_OFF);
		} else if (WmqQueueStatistics.QUEUE_MANAGER == this.wmqLocalQueue
				.getQueueStatistics()) {
			pcfCmd.addParameter(MQConstants.MQIA_STATISTICS_Q,
					MQConstants.MQMON_Q_MGR);
		}

		if (WmqQueueAccounting.ON == this.wmqLocalQueue.getQueueAccounting()) {
			pcfCmd.addParameter(MQConstants.MQIA_ACCOUNTING_Q,
					MQConstants.MQMON_ON);
		} else if (WmqQueueAccounting.OFF == this.wmqLocalQueue
				.getQueueAccounting()) {
			pcfCmd.addParameter(MQConstants.MQIA_ACCOUNTING_Q,
					MQConstants.MQMON_OFF);
		} else if (WmqQueueAccounting.QUEUE_MANAGER == this.wmqLocalQueue
				.getQueueAccounting()) {
			pcfCmd.addParameter(MQConstants.MQIA_ACCOUNTING_Q,
					MQConstants.MQMON_Q_MGR);
		}

		// Delivery sequence is either priority order or FIFO.
		if (WmqMessageDeliverySequence.PRIORITY == this.wmqLocalQueue
				.getMessageDeliverySequence()) {
			pcfCmd.addParameter(MQConstants.MQIA_MSG_DELIVERY_SEQUENCE,
					MQConstants.MQMDS_PRIORITY);
		} else if (WmqMessageDeliverySequence.FIFO == this.wmqLocalQueue
				.getMessageDeliverySequence()) {
			pcfCmd.addParameter(MQConstants.MQIA_MSG_DELIVERY_SEQUENCE,
					MQConstants.MQMDS_FIFO);
		}

		// Usage is either NORMAL or TRANSMISSION.
		if (WmqUsage.NORMAL == this.wmqLocalQueue.getUsage()) {
			pcfCmd.addParameter(MQConstants.MQIA_USAGE, MQConstants.MQUS_NORMAL);
		} else if (WmqUsage.TRANSMISSION == this.wmqLocalQueue.getUsage()) {
			pcfCmd.addParameter(MQConstants.MQIA_USAGE,
					MQConstants.MQUS_TRANSMISSION);
		}

		// The default bind type is either bind-on-open or not-fixed.
		if (WmqDefaultBindType.ON_OPEN == this.wmqLocalQueue
				.getDefaultBindType()) {
			pcfCmd.addParameter(MQConstants.MQIA_DEF_BIND,
					MQConstants.MQBND_BIND_ON_OPEN);
		} else if (WmqDefaultBindType.NOT_FIXED == this.wmqLocalQueue
				.getDefaultBindType()) {
			pcfCmd.addParameter(MQConstants.MQIA_DEF_BIND,
					MQConstants.MQBND_BIND_NOT_FIXED);
		}

		// The cluster check runs only after all other parameters have been added, so on failure
		// pcfCmd is already partly filled when MQPluginException is thrown. The test looks only at
		// null, so an empty string in one field together with a value in the other still throws.
		if (wmqLocalQueue.getClusterName() != null
				&& wmqLocalQueue.getClusterNamelist() != null)
			throw new MQPluginException(
					"Clustername and Cluster Namelist both should not be given at a time in CI");

		// The cluster name and the namelist are each added only when non-blank. With at most one
		// of them set, at most one is sent.
		if (StringUtils.isNotBlank(wmqLocalQueue.getClusterName()))
			pcfCmd.addParameter(MQConstants.MQCA_CLUSTER_NAME,
					wmqLocalQueue.getClusterName());

		if (StringUtils.isNotBlank(wmqLocalQueue.getClusterNamelist()))
			pcfCmd.addParameter(MQConstants.MQCA_CLUSTER_NAMELIST,
					wmqLocalQueue.getClusterNamelist());
	}

	@Override
	public String getDescription() {

		// The description text depends on the queue manager name. When that name is null, the
		// generic text is returned and the queue name is never read.
		if (this.wmqQmanager.getQueueManagerName() != null)
			return "Creating LocalQueue \"" + wmqLocalQueue.getQueueName()
					+ "\" on QueueManager \""
					+ this.wmqQmanager.getQueueManagerName() + "\"";
		else
			return "Creating LocalQueue Step";

	}

	@Override
	protected String getSuccessMessage() {

		// Unlike getDescription, this message always includes both names. A null name is rendered
		// as the text null by string concatenation.
		return "The LocalQueue \"" + wmqLocalQueue.getQueueName()
				+ "\" is created on QueueManager\""
				+ this.wmqQmanager.getQueueManagerName() + "\"";
	}

}
