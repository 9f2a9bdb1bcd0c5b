/*
 * Turns receiver channel mappings on a queue manager into deployment steps, one for each added,
 * modified or deleted mapping in the deployment change held by the generic superclass. Like the
 * cluster receiver mapper, it adds no start or stop steps. Every method appends to the list it is
 * handed and returns nothing.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqReceiverChannel;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqReceiverChannelStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqChannelStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqReceiverChannelStep;

import java.util.List;

public class WmqReceiverChannelToWmqQueueManagerMapper extends 
							ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqReceiverChannel, WmqResourceMapping, WmqQueueManager>{

	public WmqReceiverChannelToWmqQueueManagerMapper(Change<Deployment> deploymentChange) {
		super(deploymentChange);
	}
	
	/**
	 * A single create step, with no start step after it.
	 */
	protected void generateAdditionStepsForAddedMapping(WmqReceiverChannel wmqReceiverChannel, WmqQueueManager wmqQueueManager, List<Step> steps) {
		steps.add(new CreateWmqReceiverChannelStep(wmqReceiverChannel, wmqQueueManager));
	}

	/**
	 * Built only from the new channel and the new queue manager. The old values are not consulted.
	 */
	protected void generateModificationStepsForModifiedMapping(WmqReceiverChannel oldWmqReceiverChannel, WmqQueueManager oldQueueManager, WmqReceiverChannel newWmqReceiverChannel, WmqQueueManager newQueueManager, List<Step> steps) {
		steps.add(new ModifyWmqReceiverChannelStep(newWmqReceiverChannel,newQueueManager));
	}

	/**
	 * Deletion uses the shared DestroyWmqChannelStep and is not preceded by a stop step.
	 */
	protected void generateDeletionStepsForDeletedMapping(WmqReceiverChannel wmqReceiverChannel, WmqQueueManager wmqQueueManager, List<Step> steps) {
		steps.add(new DestroyWmqChannelStep(wmqReceiverChannel, wmqQueueManager));
	}
}
