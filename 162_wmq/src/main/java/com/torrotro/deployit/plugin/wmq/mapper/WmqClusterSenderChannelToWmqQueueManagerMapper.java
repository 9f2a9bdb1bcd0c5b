/*
 * Turns mapping changes for cluster sender channels on a queue manager into deployment steps. The
 * constructor passes the deployment change to the generic superclass. An added mapping yields two
 * steps, create then start. A deleted mapping yields two steps, stop then destroy. A modified
 * mapping yields one modify step. The methods only append to the list they are given, so the order
 * of the add calls is the order of the steps.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqClusterSenderChannel;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqClusterSenderChannelStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqChannelStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqClusterSenderChannelStep;
import com.torrotro.deployit.plugin.wmq.step.StartWmqChannelStep;
import com.torrotro.deployit.plugin.wmq.step.StopWmqChannelStep;

import java.util.List;

public class WmqClusterSenderChannelToWmqQueueManagerMapper extends
		ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqClusterSenderChannel, WmqResourceMapping, WmqQueueManager> {

	public WmqClusterSenderChannelToWmqQueueManagerMapper(Change<Deployment> deploymentChange) {
		super(deploymentChange);
	}

	/**
	 * Create is appended before start, so the start step comes after the channel is defined.
	 * Adding the two steps the other way round would start a channel that does not yet exist.
	 */
	protected void generateAdditionStepsForAddedMapping(WmqClusterSenderChannel wmqClusterSenderChannel,
			WmqQueueManager wmqQueueManager, List<Step> steps) {
		steps.add(new CreateWmqClusterSenderChannelStep(wmqClusterSenderChannel, wmqQueueManager));
		steps.add(new StartWmqChannelStep(wmqClusterSenderChannel, wmqQueueManager));
	}

	/**
	 * Only the new channel and queue manager are used. No stop or start steps surround the modify
	 * step.
	 */
	protected void generateModificationStepsForModifiedMapping(WmqClusterSenderChannel oldClusterSenderChannel,
			WmqQueueManager oldQueueManager, WmqClusterSenderChannel newClusterSenderChannel,
			WmqQueueManager newQueueManager, List<Step> steps) {
		steps.add(new ModifyWmqClusterSenderChannelStep(newClusterSenderChannel, newQueueManager));
	}

	/**
	 * Stop is appended ahead of destroy, so the channel is halted before its definition is
	 * removed.
	 */
	protected void generateDeletionStepsForDeletedMapping(WmqClusterSenderChannel wmqClusterSenderChannel,
			WmqQueueManager wmqQueueManager, List<Step> steps) {
		steps.add(new StopWmqChannelStep(wmqClusterSenderChannel, wmqQueueManager));
		steps.add(new DestroyWmqChannelStep(wmqClusterSenderChannel, wmqQueueManager));
	}
}
