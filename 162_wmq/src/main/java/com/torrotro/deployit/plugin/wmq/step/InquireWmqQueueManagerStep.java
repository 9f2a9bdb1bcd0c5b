/*
 * Reads the full attribute set of one MQ queue manager through a PCF inquire command and copies
 * the reply into the WmqQueueManager object the step was built with. The inherited field
 * wmqQmanager is the shared state: the constructor sets it, readPCFMessageResponse fills it, and
 * getDescription and the log lines read its name back. init picks the command code,
 * setPCFMessageParameters adds the attribute list to the request, and readPCFMessageResponse turns
 * the reply's numeric selectors into setter calls. Integer codes become enum constants through
 * if/else chains, counts and intervals are copied as numbers, and most strings are trimmed before
 * they are stored.
 */
package com.torrotro.deployit.plugin.wmq.step;

import com.ibm.mq.headers.pcf.PCFMessage;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqAccountingConnOverride;
import com.torrotro.deployit.plugin.wmq.enums.WmqActivityRecording;
import com.torrotro.deployit.plugin.wmq.enums.WmqAuthorityEvent;
import com.torrotro.deployit.plugin.wmq.enums.WmqAutoCLUSSDRMonitoring;
import com.torrotro.deployit.plugin.wmq.enums.WmqAutoCLUSSDRStatistics;
import com.torrotro.deployit.plugin.wmq.enums.WmqCLWLUseQueueQManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelAutoDefinition;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelAutoDefinitionEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelInitControl;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelMonitoringQManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqChannelStatisticTypesQManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqCommandServerControl;
import com.torrotro.deployit.plugin.wmq.enums.WmqIPAddressVersion;
import com.torrotro.deployit.plugin.wmq.enums.WmqInhibitEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqLocalEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqLoggerEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqMQIAccounting;
import com.torrotro.deployit.plugin.wmq.enums.WmqMQIStatistics;
import com.torrotro.deployit.plugin.wmq.enums.WmqPerformanceEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqPublishSubscribeMode;
import com.torrotro.deployit.plugin.wmq.enums.WmqPublishSubscribeSyncPoint;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueAccountingQManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueMonitoringQManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqQueueStatisticsQManager;
import com.torrotro.deployit.plugin.wmq.enums.WmqRemoteEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqSSLEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqSslFipsRequired;
import com.torrotro.deployit.plugin.wmq.enums.WmqStartAndStopEvents;
import com.torrotro.deployit.plugin.wmq.enums.WmqTraceRouteRecording;
import com.torrotro.deployit.plugin.wmq.enums.WmqUndeliveredNonPersistentInputMessage;
import com.torrotro.deployit.plugin.wmq.enums.WmqUndeliveredNonPersistentResponse;
import com.torrotro.deployit.plugin.wmq.utils.MQPluginException;

/**
 * The target queue manager is kept in the inherited wmqQmanager field, so inquiry results are
 * written onto the object passed to the constructor rather than onto a new one.
 */
public class InquireWmqQueueManagerStep extends BaseWmqStep {

	/**
	 * Constructor used to initialize the queue manager to inquire
	 * 
	 * @param wmqQmanager
	 */
	public InquireWmqQueueManagerStep(WmqQueueManager wmqQmanager) {
		// The argument must not be null, since getDescription and readPCFMessageResponse call
		// methods on it without a check.
		this.wmqQmanager = wmqQmanager;
	}

	/**
	 * This Method sets the parameters in PCFMessage
	 * 
	 * @param pcfCmd
	 *            The PCFMessage we need to set the parameters in
	 */
	@Override
	public void setPCFMessageParameters(PCFMessage pcfCmd) throws MQPluginException {

		// Request all queue manager attributes
		int[] attrs = { 1009 };
		// Selector 1001 carries the attribute list as an int array, and its single entry 1009 asks
		// for every attribute, which is why one reply can supply all the selectors read below.
		pcfCmd.addParameter(1001, attrs);

	}

	/**
	 * Read PCF MessageResponse and set the inquired values in the
	 * WmqQueueManager. Attributes are read by their numeric PCF selectors.
	 * 
	 * @param ctx
	 * @param pcfMessage
	 */
	@Override
	protected void readPCFMessageResponse(StepExecutionContext ctx, PCFMessage pcfMessage) {
		// A null reply skips all mapping and only logs, so the model keeps whatever values it had
		// before and no exception is raised.
		if (pcfMessage != null) {
			// Each enum block follows the same rule: the selector's Integer is unboxed and
			// compared against each known code in turn, the first match picks the constant, and a
			// code with no branch leaves the setter uncalled so the field keeps its earlier value.
			// For example 0 gives DISABLED, 1 gives ENABLED, and 7 changes nothing. Selectors
			// compared without a null check must be present in the reply, because unboxing a null
			// Integer throws NullPointerException.
			if (((Integer) pcfMessage.getParameterValue(136)) == 0)
				wmqQmanager.setAccountingConnOverride(WmqAccountingConnOverride.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(136)) == 1)
				wmqQmanager.setAccountingConnOverride(WmqAccountingConnOverride.ENABLED);
			// Plain numeric attributes such as this interval are stored as returned, with no range
			// check or unit conversion.
			wmqQmanager.setAccountingInterval(((Integer) pcfMessage.getParameterValue(135)));

			// Here 2 maps to MESSAGE and 1 to QUEUE, not in ascending order; each value can match
			// only one branch, so the order of the tests does not change the result.
			if (((Integer) pcfMessage.getParameterValue(138)) == 0)
				wmqQmanager.setActivityRecording(WmqActivityRecording.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(138)) == 2)
				wmqQmanager.setActivityRecording(WmqActivityRecording.MESSAGE);
			else if (((Integer) pcfMessage.getParameterValue(138)) == 1)
				wmqQmanager.setActivityRecording(WmqActivityRecording.QUEUE);

			// Authority events use the two-state 0/1 scheme, 0 for DISABLED and 1 for ENABLED.
			if (((Integer) pcfMessage.getParameterValue(47)) == 0)
				wmqQmanager.setAuthorityEvent(WmqAuthorityEvent.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(47)) == 1)
				wmqQmanager.setAuthorityEvent(WmqAuthorityEvent.ENABLED);

			if (((Integer) pcfMessage.getParameterValue(55)) == 0)
				wmqQmanager.setChannelAutoDefinition(WmqChannelAutoDefinition.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(55)) == 1)
				wmqQmanager.setChannelAutoDefinition(WmqChannelAutoDefinition.ENABLED);

			if (((Integer) pcfMessage.getParameterValue(56)) == 0)
				wmqQmanager.setChannelAutoDefinitionEvents(WmqChannelAutoDefinitionEvents.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(56)) == 1)
				wmqQmanager.setChannelAutoDefinitionEvents(WmqChannelAutoDefinitionEvents.ENABLED);

			// Channel events have a third state: besides 0 and 1, a reply of 2 selects EXCEPTION.
			if (((Integer) pcfMessage.getParameterValue(73)) == 0)
				wmqQmanager.setChannelEvents(WmqChannelEvents.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(73)) == 1)
				wmqQmanager.setChannelEvents(WmqChannelEvents.ENABLED);
			else if (((Integer) pcfMessage.getParameterValue(73)) == 2)
				wmqQmanager.setChannelEvents(WmqChannelEvents.EXCEPTION);

			// Monitoring uses five codes rather than on/off: -1 NONE, 0 OFF, 17 LOW, 33 MEDIUM, 65
			// HIGH; a reply value of 33, for instance, sets MEDIUM.
			if (((Integer) pcfMessage.getParameterValue(122)) == 0)
				wmqQmanager.setChannelMonitoring(WmqChannelMonitoringQManager.OFF);
			else if (((Integer) pcfMessage.getParameterValue(122)) == -1)
				wmqQmanager.setChannelMonitoring(WmqChannelMonitoringQManager.NONE);
			else if (((Integer) pcfMessage.getParameterValue(122)) == 17)
				wmqQmanager.setChannelMonitoring(WmqChannelMonitoringQManager.LOW);
			else if (((Integer) pcfMessage.getParameterValue(122)) == 33)
				wmqQmanager.setChannelMonitoring(WmqChannelMonitoringQManager.MEDIUM);
			else if (((Integer) pcfMessage.getParameterValue(122)) == 65)
				wmqQmanager.setChannelMonitoring(WmqChannelMonitoringQManager.HIGH);

			// The same five codes as channel monitoring, tested in a different order; since the
			// values are distinct, the order has no effect.
			if (((Integer) pcfMessage.getParameterValue(129)) == -1)
				wmqQmanager.setChannelStatistics(WmqChannelStatisticTypesQManager.NONE);
			else if (((Integer) pcfMessage.getParameterValue(129)) == 0)
				wmqQmanager.setChannelStatistics(WmqChannelStatisticTypesQManager.OFF);
			else if (((Integer) pcfMessage.getParameterValue(129)) == 17)
				wmqQmanager.setChannelStatistics(WmqChannelStatisticTypesQManager.LOW);
			else if (((Integer) pcfMessage.getParameterValue(129)) == 33)
				wmqQmanager.setChannelStatistics(WmqChannelStatisticTypesQManager.MEDIUM);
			else if (((Integer) pcfMessage.getParameterValue(129)) == 65)
				wmqQmanager.setChannelStatistics(WmqChannelStatisticTypesQManager.HIGH);

			// Unlike the neighbouring string attributes, the workload data is stored without trim,
			// so any surrounding blanks in the reply are kept.
			wmqQmanager.setClusterWorkloadData(((String) pcfMessage.getParameterValue(2034)));
			// trim removes surrounding blanks, so a padded value such as "EXIT1   " is stored as
			// "EXIT1", and an all-blank field becomes the empty string.
			wmqQmanager.setClusterWorkLoadExit(((String) pcfMessage.getParameterValue(2033)).trim());
			wmqQmanager.setClusterWorkloadLength(((Integer) pcfMessage.getParameterValue(58)));
			wmqQmanager.setMaxOutBoundClusterChannels(((Integer) pcfMessage.getParameterValue(97)));

			// Here 1 is tested before 0: 1 gives ANY and 0 gives LOCAL.
			if (((Integer) pcfMessage.getParameterValue(98)) == 1)
				wmqQmanager.setClwlUseQueue(WmqCLWLUseQueueQManager.ANY);
			else if (((Integer) pcfMessage.getParameterValue(98)) == 0)
				wmqQmanager.setClwlUseQueue(WmqCLWLUseQueueQManager.LOCAL);

			// The command level is stored as a raw integer with no enum mapping, unlike the
			// switch-like attributes around it.
			wmqQmanager.setCommandLevel(((Integer) pcfMessage.getParameterValue(31)));

			// Only 2 (MANUAL) and 0 (QUEUE_MANAGER) are recognised; any other code leaves command
			// server control unchanged.
			if (((Integer) pcfMessage.getParameterValue(120)) == 2)
				wmqQmanager.setCommandServerControl(WmqCommandServerControl.MANUAL);
			else if (((Integer) pcfMessage.getParameterValue(120)) == 0)
				wmqQmanager.setCommandServerControl(WmqCommandServerControl.QUEUE_MANAGER);

			// 0 gives IPV4 and 1 gives IPV6; no other address version is mapped.
			if (((Integer) pcfMessage.getParameterValue(93)) == 0)
				wmqQmanager.setIpAddressVersion(WmqIPAddressVersion.IPV4);
			else if (((Integer) pcfMessage.getParameterValue(93)) == 1)
				wmqQmanager.setIpAddressVersion(WmqIPAddressVersion.IPV6);

			wmqQmanager.setMaxHandles(((Integer) pcfMessage.getParameterValue(11)));
			wmqQmanager.setMaxMessageLength(((Integer) pcfMessage.getParameterValue(13)));
			wmqQmanager.setMaxPriority(((Integer) pcfMessage.getParameterValue(14)));
			// Selector 192 is treated as optional: the null check runs before the value is passed
			// on, and when it is missing the max properties length keeps its previous value.
			if (pcfMessage.getParameterValue(192) != null)
				wmqQmanager.setMaxPropertiesLength(((Integer) pcfMessage.getParameterValue(192)));

			// MQI accounting and MQI statistics below both use 0 for OFF and 1 for ON.
			if (((Integer) pcfMessage.getParameterValue(133)) == 0)
				wmqQmanager.setMqiAccounting(WmqMQIAccounting.OFF);
			else if (((Integer) pcfMessage.getParameterValue(133)) == 1)
				wmqQmanager.setMqiAccounting(WmqMQIAccounting.ON);

			if (((Integer) pcfMessage.getParameterValue(127)) == 0)
				wmqQmanager.setMqiStatistics(WmqMQIStatistics.OFF);
			else if (((Integer) pcfMessage.getParameterValue(127)) == 1)
				wmqQmanager.setMqiStatistics(WmqMQIStatistics.ON);
			// The parent name is optional too; testing for null first keeps trim from being called
			// on a missing string.
			if (pcfMessage.getParameterValue(2102) != null)
				wmqQmanager.setParent(((String) pcfMessage.getParameterValue(2102)).trim());

			if (((Integer) pcfMessage.getParameterValue(53)) == 0)
				wmqQmanager.setPerformanceEvents(WmqPerformanceEvents.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(53)) == 1)
				wmqQmanager.setPerformanceEvents(WmqPerformanceEvents.ENABLED);

			// The platform is kept as its raw integer code rather than mapped to a constant.
			wmqQmanager.setPlatform(((Integer) pcfMessage.getParameterValue(32)));

			// Queue accounting recognises -1 for NONE as well as 0 for OFF and 1 for ON.
			if (((Integer) pcfMessage.getParameterValue(134)) == 0)
				wmqQmanager.setQueueAccounting(WmqQueueAccountingQManager.OFF);
			else if (((Integer) pcfMessage.getParameterValue(134)) == -1)
				wmqQmanager.setQueueAccounting(WmqQueueAccountingQManager.NONE);
			else if (((Integer) pcfMessage.getParameterValue(134)) == 1)
				wmqQmanager.setQueueAccounting(WmqQueueAccountingQManager.ON);

			if (((Integer) pcfMessage.getParameterValue(123)) == 0)
				wmqQmanager.setQueueMonitoring(WmqQueueMonitoringQManager.OFF);
			else if (((Integer) pcfMessage.getParameterValue(123)) == -1)
				wmqQmanager.setQueueMonitoring(WmqQueueMonitoringQManager.NONE);
			else if (((Integer) pcfMessage.getParameterValue(123)) == 17)
				wmqQmanager.setQueueMonitoring(WmqQueueMonitoringQManager.LOW);
			else if (((Integer) pcfMessage.getParameterValue(123)) == 33)
				wmqQmanager.setQueueMonitoring(WmqQueueMonitoringQManager.MEDIUM);
			else if (((Integer) pcfMessage.getParameterValue(123)) == 65)
				wmqQmanager.setQueueMonitoring(WmqQueueMonitoringQManager.HIGH);

			// The same three codes as queue accounting, with 1 tested before -1.
			if (((Integer) pcfMessage.getParameterValue(128)) == 0)
				wmqQmanager.setQueueStatistics(WmqQueueStatisticsQManager.OFF);
			else if (((Integer) pcfMessage.getParameterValue(128)) == 1)
				wmqQmanager.setQueueStatistics(WmqQueueStatisticsQManager.ON);
			else if (((Integer) pcfMessage.getParameterValue(128)) == -1)
				wmqQmanager.setQueueStatistics(WmqQueueStatisticsQManager.NONE);

			if (((Integer) pcfMessage.getParameterValue(75)) == 0)
				wmqQmanager.setSslEvents(WmqSSLEvents.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(75)) == 1)
				wmqQmanager.setSslEvents(WmqSSLEvents.ENABLED);

			// The FIPS setting maps 0 to NO and 1 to YES.
			if (((Integer) pcfMessage.getParameterValue(92)) == 0)
				wmqQmanager.setSslFipsRequired(WmqSslFipsRequired.NO);
			else if (((Integer) pcfMessage.getParameterValue(92)) == 1)
				wmqQmanager.setSslFipsRequired(WmqSslFipsRequired.YES);

			// These three values are copied straight from the reply as integers.
			wmqQmanager.setSslResetCount(((Integer) pcfMessage.getParameterValue(76)));
			wmqQmanager.setStatisticsInterval(((Integer) pcfMessage.getParameterValue(131)));
			wmqQmanager.setSyncpoint(((Integer) pcfMessage.getParameterValue(30)));

			// Uses the same codes as activity recording: 0 DISABLED, 2 MESSAGE, 1 QUEUE.
			if (((Integer) pcfMessage.getParameterValue(137)) == 0)
				wmqQmanager.setTraceRouteRecording(WmqTraceRouteRecording.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(137)) == 2)
				wmqQmanager.setTraceRouteRecording(WmqTraceRouteRecording.MESSAGE);
			else if (((Integer) pcfMessage.getParameterValue(137)) == 1)
				wmqQmanager.setTraceRouteRecording(WmqTraceRouteRecording.QUEUE);

			// Casting null to Integer is allowed, so the cast runs before the null test and an
			// absent selector 183 simply skips the setter.
			if (((Integer) pcfMessage.getParameterValue(183)) != null)
				wmqQmanager.setTreeLifeTime((Integer) pcfMessage.getParameterValue(183));

			wmqQmanager.setTriggerInterval(((Integer) pcfMessage.getParameterValue(25)));

			// The name stored here is what the success log line and getDescription read back
			// later.
			wmqQmanager.setQueueManagerName(((String) pcfMessage.getParameterValue(2015)).trim());
			wmqQmanager.setQManagerDescription(((String) pcfMessage.getParameterValue(2014)).trim());

			// The coded character set identifier is stored as a plain integer.
			wmqQmanager.setCodedCharacterSetIdentifier(((Integer) pcfMessage.getParameterValue(2)));

			// 2 gives MANUALLY and 0 gives QUEUE_MANAGER; other codes leave channel initiation
			// control unchanged.
			if (((Integer) pcfMessage.getParameterValue(119)) == 2)
				wmqQmanager.setChannelInitControl(WmqChannelInitControl.MANUALLY);
			else if (((Integer) pcfMessage.getParameterValue(119)) == 0)
				wmqQmanager.setChannelInitControl(WmqChannelInitControl.QUEUE_MANAGER);

			// Queue names and the exit name below are trimmed, so the model holds them without
			// surrounding blanks.
			wmqQmanager.setDeadLetterQueue(((String) pcfMessage.getParameterValue(2006)).trim());
			wmqQmanager.setDefaultTransmissionQueue(((String) pcfMessage.getParameterValue(2025)).trim());
			wmqQmanager.setMaxUnCommittedMessages(((Integer) pcfMessage.getParameterValue(33)));
			wmqQmanager.setCommandInputQueue(((String) pcfMessage.getParameterValue(2003)).trim());
			wmqQmanager.setDistributionLists(((Integer) pcfMessage.getParameterValue(34)));
			// Selector 68 is optional; its null test comes before the value is handed to the
			// setter.
			if (((Integer) pcfMessage.getParameterValue(68)) != null)
				wmqQmanager.setMessageMarkBrowseInterval(((Integer) pcfMessage.getParameterValue(68)));
			wmqQmanager.setChannelAutoDefinitionExit(((String) pcfMessage.getParameterValue(2026)).trim());

			if (((Integer) pcfMessage.getParameterValue(138)) == 0)
				wmqQmanager.setActivityRecording(WmqActivityRecording.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(138)) == 2)
				wmqQmanager.setActivityRecording(WmqActivityRecording.MESSAGE);
			else if (((Integer) pcfMessage.getParameterValue(138)) == 1)
				wmqQmanager.setActivityRecording(WmqActivityRecording.QUEUE);

			// The inhibit, local, remote, start-and-stop and logger event switches below all use 0
			// for DISABLED and 1 for ENABLED.
			if (((Integer) pcfMessage.getParameterValue(48)) == 0)
				wmqQmanager.setInhibitEvents(WmqInhibitEvents.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(48)) == 1)
				wmqQmanager.setInhibitEvents(WmqInhibitEvents.ENABLED);

			if (((Integer) pcfMessage.getParameterValue(49)) == 0)
				wmqQmanager.setLocalEvents(WmqLocalEvents.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(49)) == 1)
				wmqQmanager.setLocalEvents(WmqLocalEvents.ENABLED);

			if (((Integer) pcfMessage.getParameterValue(50)) == 0)
				wmqQmanager.setRemoteEvents(WmqRemoteEvents.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(50)) == 1)
				wmqQmanager.setRemoteEvents(WmqRemoteEvents.ENABLED);

			if (((Integer) pcfMessage.getParameterValue(52)) == 0)
				wmqQmanager.setStartAndStopEvents(WmqStartAndStopEvents.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(52)) == 1)
				wmqQmanager.setStartAndStopEvents(WmqStartAndStopEvents.ENABLED);

			if (((Integer) pcfMessage.getParameterValue(53)) == 0)
				wmqQmanager.setPerformanceEvents(WmqPerformanceEvents.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(53)) == 1)
				wmqQmanager.setPerformanceEvents(WmqPerformanceEvents.ENABLED);

			if (((Integer) pcfMessage.getParameterValue(94)) == 0)
				wmqQmanager.setLoggerEvents(WmqLoggerEvents.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(94)) == 1)
				wmqQmanager.setLoggerEvents(WmqLoggerEvents.ENABLED);

			// Security-related names and the repository path are trimmed before they are stored.
			wmqQmanager.setRevocationNameList(((String) pcfMessage.getParameterValue(2050)).trim());
			wmqQmanager.setCryptographicHardware(((String) pcfMessage.getParameterValue(2051)).trim());
			wmqQmanager.setKeyRepository(((String) pcfMessage.getParameterValue(2049)).trim());
			wmqQmanager.setKeyRepository(((String) pcfMessage.getParameterValue(2049)).trim());
			wmqQmanager.setQmid(((String) pcfMessage.getParameterValue(2032)).trim());

			// Cluster-sender monitoring adds -3 for QUEUEMANAGER to the 0/17/33/65 scale, so a
			// reply of -3 sets QUEUEMANAGER, while -1 has no branch here and changes nothing.
			if (((Integer) pcfMessage.getParameterValue(124)) == 65)
				wmqQmanager.setAutoClussdrMonitoring(WmqAutoCLUSSDRMonitoring.HIGH);
			else if (((Integer) pcfMessage.getParameterValue(124)) == -3)
				wmqQmanager.setAutoClussdrMonitoring(WmqAutoCLUSSDRMonitoring.QUEUEMANAGER);
			else if (((Integer) pcfMessage.getParameterValue(124)) == 0)
				wmqQmanager.setAutoClussdrMonitoring(WmqAutoCLUSSDRMonitoring.OFF);
			else if (((Integer) pcfMessage.getParameterValue(124)) == 17)
				wmqQmanager.setAutoClussdrMonitoring(WmqAutoCLUSSDRMonitoring.LOW);
			else if (((Integer) pcfMessage.getParameterValue(124)) == 33)
				wmqQmanager.setAutoClussdrMonitoring(WmqAutoCLUSSDRMonitoring.MEDIUM);

			// The same codes as the monitoring block above, with -3 again mapping to QUEUEMANAGER.
			if (((Integer) pcfMessage.getParameterValue(130)) == 65)
				wmqQmanager.setAutoClussdrStatistics(WmqAutoCLUSSDRStatistics.HIGH);
			else if (((Integer) pcfMessage.getParameterValue(130)) == 0)
				wmqQmanager.setAutoClussdrStatistics(WmqAutoCLUSSDRStatistics.OFF);
			else if (((Integer) pcfMessage.getParameterValue(130)) == 17)
				wmqQmanager.setAutoClussdrStatistics(WmqAutoCLUSSDRStatistics.LOW);
			else if (((Integer) pcfMessage.getParameterValue(130)) == -3)
				wmqQmanager.setAutoClussdrStatistics(WmqAutoCLUSSDRStatistics.QUEUEMANAGER);
			else if (((Integer) pcfMessage.getParameterValue(130)) == 33)
				wmqQmanager.setAutoClussdrStatistics(WmqAutoCLUSSDRStatistics.MEDIUM);

			// Each branch checks for null before comparing, so an absent selector 187 falls
			// through all three tests and leaves the mode unchanged; present values 1, 0 and 2
			// give COMPATIBILITY, DISABLED and ENABLE.
			if (((Integer) pcfMessage.getParameterValue(187)) != null && ((Integer) pcfMessage.getParameterValue(187)) == 1)
				wmqQmanager.setPublishSubscribeMode(WmqPublishSubscribeMode.COMPATIBILITY);
			else if (((Integer) pcfMessage.getParameterValue(187)) != null && ((Integer) pcfMessage.getParameterValue(187)) == 0)
				wmqQmanager.setPublishSubscribeMode(WmqPublishSubscribeMode.DISABLED);
			else if (((Integer) pcfMessage.getParameterValue(187)) != null && ((Integer) pcfMessage.getParameterValue(187)) == 2)
				wmqQmanager.setPublishSubscribeMode(WmqPublishSubscribeMode.ENABLE);

			// Only 1 and 0 are mapped, to IF_PERSISTENT and YES respectively, and an absent
			// selector 207 leaves the setting unchanged.
			if (pcfMessage.getParameterValue(207) != null && ((Integer) pcfMessage.getParameterValue(207)) == 1)
				wmqQmanager.setPublishSubscribeSyncPoint(WmqPublishSubscribeSyncPoint.IF_PERSISTENT);
			else if (pcfMessage.getParameterValue(207) != null && ((Integer) pcfMessage.getParameterValue(207)) == 0)
				wmqQmanager.setPublishSubscribeSyncPoint(WmqPublishSubscribeSyncPoint.YES);

			// Four response codes are mapped, 0 NORMAL, 1 SAFE, 2 DISACRD and 3 KEEP, each guarded
			// against an absent selector.
			if (((Integer) pcfMessage.getParameterValue(205)) != null && ((Integer) pcfMessage.getParameterValue(205)) == 0)
				wmqQmanager.setUndeliveredNonPersistentResponse(WmqUndeliveredNonPersistentResponse.NORMAL);
			else if (((Integer) pcfMessage.getParameterValue(205)) != null && ((Integer) pcfMessage.getParameterValue(205)) == 2)
				wmqQmanager.setUndeliveredNonPersistentResponse(WmqUndeliveredNonPersistentResponse.DISACRD);
			else if (((Integer) pcfMessage.getParameterValue(205)) != null && ((Integer) pcfMessage.getParameterValue(205)) == 1)
				wmqQmanager.setUndeliveredNonPersistentResponse(WmqUndeliveredNonPersistentResponse.SAFE);
			else if (((Integer) pcfMessage.getParameterValue(205)) != null && ((Integer) pcfMessage.getParameterValue(205)) == 3)
				wmqQmanager.setUndeliveredNonPersistentResponse(WmqUndeliveredNonPersistentResponse.KEEP);

			// Only 2 and 3 are mapped here, so a reply of 0 or 1 leaves the input-message setting
			// as it was.
			if (((Integer) pcfMessage.getParameterValue(203)) != null && ((Integer) pcfMessage.getParameterValue(203)) == 2)
				wmqQmanager.setUndeliveredNonPersistentInputMessage(WmqUndeliveredNonPersistentInputMessage.DISCARD);
			else if (((Integer) pcfMessage.getParameterValue(203)) != null && ((Integer) pcfMessage.getParameterValue(203)) == 3)
				wmqQmanager.setUndeliveredNonPersistentInputMessage(WmqUndeliveredNonPersistentInputMessage.KEEP);

			// Repository names, dates and times are kept as trimmed strings; the dates and times
			// are not parsed, so their format is whatever the reply holds.
			wmqQmanager.setFullRepositoryForaCluster(((String) pcfMessage.getParameterValue(2035)).trim());
			wmqQmanager.setFullRepositoryForListOfClusters(((String) pcfMessage.getParameterValue(2036)).trim());
			wmqQmanager.setAlterationDate(((String) pcfMessage.getParameterValue(2027)).trim());
			wmqQmanager.setAlterationTime(((String) pcfMessage.getParameterValue(2028)).trim());
			wmqQmanager.setCreationDate(((String) pcfMessage.getParameterValue(2004)).trim());
			wmqQmanager.setCreationTime(((String) pcfMessage.getParameterValue(2005)).trim());
			
			
			// Both lines are logged only after every selector above was read without an exception.
			ctx.logOutput("Operation Successfull");

			// The name comes from selector 2015, set earlier in this method, not from the
			// constructor argument.
			ctx.logOutput("QueueManager \"" + wmqQmanager.getQueueManagerName() + "\" is inquired Successfully");
		} else {
			// Only this message marks a null reply; the model is left untouched.
			ctx.logOutput("Response is null");
		}

	}

	/**
	 * mqCommand is the inherited field that selects the PCF command, and setting it here ties this
	 * step to the inquire operation.
	 */
	@Override
	protected void init() {
		// PCF command: inquire queue manager
		mqCommand = 2;
	}

	@Override
	public String getDescription() {
		// Uses the name currently held by wmqQmanager: before an inquiry that is whatever the
		// caller supplied, afterwards it is the trimmed name from the reply.
		return "Inquiring the attributes of the QueueManager \"" + wmqQmanager.getQueueManagerName() + "\"";
	}

	@Override
	protected String getSuccessMessage() {
		// Returns null, so no separate success text is supplied; the success lines are logged in
		// readPCFMessageResponse instead.
		return null;
	}

}
