/*
 * Turns each alias queue mapping that a deployment change adds, modifies or removes into steps for
 * the mapped queue manager. The constructor passes the change to the generic superclass, which is
 * typed on alias queue, resource mapping and queue manager. Each of the three methods appends
 * exactly one step to the list it receives and returns nothing, so the result lives in that list.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqAliasQueue;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqAliasQueueStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqQueueStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqAliasQueueStep;

import java.util.List;

public class WmqAliasQueueToWmqQueueManagerMapper extends
		ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqAliasQueue, WmqResourceMapping, WmqQueueManager> {

	public WmqAliasQueueToWmqQueueManagerMapper(Change<Deployment> deploymentChange) {
		super(deploymentChange);
	}

	/**
	 * One create step built from the alias queue and its queue manager.
	 */
	protected void generateAdditionStepsForAddedMapping(WmqAliasQueue aliasQ, WmqQueueManager wmqQManager,
			List<Step> steps) {
		steps.add(new CreateWmqAliasQueueStep(aliasQ, wmqQManager));
	}

	/**
	 * Only the new alias queue and new queue manager go into the step. The old pair is accepted
	 * but never read.
	 */
	protected void generateModificationStepsForModifiedMapping(WmqAliasQueue oldAliasQ, WmqQueueManager oldQueueManager,
			WmqAliasQueue newAliasQ, WmqQueueManager newQManager, List<Step> steps) {
		steps.add(new ModifyWmqAliasQueueStep(newAliasQ, newQManager));
	}

	/**
	 * Removal uses DestroyWmqQueueStep, the same step the model queue mapper uses for deletions.
	 */
	protected void generateDeletionStepsForDeletedMapping(WmqAliasQueue aliasQ, WmqQueueManager wmqQManager,
			List<Step> steps) {
		steps.add(new DestroyWmqQueueStep(aliasQ, wmqQManager));
	}
}
