/*
 * Produces deployment steps for cluster receiver channels mapped to a queue manager, one step for
 * each added, modified or deleted mapping. The deployment change goes straight to the generic
 * superclass, which is typed on channel, resource mapping and queue manager. Each method appends a
 * single step to the list it is given. No start or stop steps are added here, unlike the cluster
 * sender mapper, so the channel's run state is never touched.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqClusterReceiverChannel;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqClusterReceiverChannelStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqChannelStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqClusterReceiverChannelStep;

import java.util.List;

public class WmqClusterReceiverChannelToWmqQueueManagerMapper
		extends
		ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqClusterReceiverChannel, WmqResourceMapping, WmqQueueManager> {

	public WmqClusterReceiverChannelToWmqQueueManagerMapper(Change<Deployment> deploymentChange) {
		super(deploymentChange);
	}

	/**
	 * A single create step, with no follow-up start step.
	 */
	protected void generateAdditionStepsForAddedMapping(WmqClusterReceiverChannel wmqClusterReceiverChannel,
			WmqQueueManager wmqQueueManager, List<Step> steps) {
		steps.add(new CreateWmqClusterReceiverChannelStep(wmqClusterReceiverChannel, wmqQueueManager));
	}

	/**
	 * The old channel and old queue manager are ignored. The modify step receives only the new
	 * channel and the new queue manager.
	 */
	protected void generateModificationStepsForModifiedMapping(WmqClusterReceiverChannel oldClusterReceiverChannel,
			WmqQueueManager oldQueueManager, WmqClusterReceiverChannel newClusterReceiverChannel,
			WmqQueueManager newQueueManager, List<Step> steps) {
		steps.add(new ModifyWmqClusterReceiverChannelStep(newClusterReceiverChannel, newQueueManager));
	}

	/**
	 * Deletion goes through DestroyWmqChannelStep, the step shared with the receiver and cluster
	 * sender channel mappers.
	 */
	protected void generateDeletionStepsForDeletedMapping(WmqClusterReceiverChannel wmqClusterReceiverChannel,
			WmqQueueManager wmqQueueManager, List<Step> steps) {
		steps.add(new DestroyWmqChannelStep(wmqClusterReceiverChannel, wmqQueueManager));
	}
}
