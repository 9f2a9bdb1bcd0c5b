/*
 * Converts namelist mappings on a queue manager into deployment steps for a deployment change,
 * which the constructor passes to the generic superclass. Added, modified and deleted mappings
 * each append exactly one step: create, modify or destroy. The list argument is the only output of
 * each method.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqNamelist;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqNamelistStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqNamelistStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqNamelistStep;

import java.util.List;

public class WmqNamelistToWmqQueueManagerMapper extends
		ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqNamelist, WmqResourceMapping, WmqQueueManager> {

	public WmqNamelistToWmqQueueManagerMapper(Change<Deployment> deploymentChange) {
		super(deploymentChange);
	}

	/**
	 * One create step, pairing the namelist with its queue manager.
	 */
	protected void generateAdditionStepsForAddedMapping(WmqNamelist namelist, WmqQueueManager wmqQManager,
			List<Step> steps) {
		steps.add(new CreateWmqNamelistStep(namelist, wmqQManager));
	}

	/**
	 * Only the new namelist and new queue manager reach the modify step. The old pair is ignored.
	 */
	protected void generateModificationStepsForModifiedMapping(WmqNamelist oldNamelist, WmqQueueManager oldQueueManager,
			WmqNamelist newNamelist, WmqQueueManager newQManager, List<Step> steps) {
		steps.add(new ModifyWmqNamelistStep(newNamelist, newQManager));
	}

	/**
	 * Removal uses a namelist-specific destroy step rather than a shared queue or channel step.
	 */
	protected void generateDeletionStepsForDeletedMapping(WmqNamelist namelist, WmqQueueManager wmqQManager,
			List<Step> steps) {
		steps.add(new DestroyWmqNamelistStep(namelist, wmqQManager));
	}

}
