/*
 * Builds deployment steps for LU62 listeners mapped to a queue manager from the added, modified
 * and deleted mappings of a deployment change. The change goes to the generic superclass. Addition
 * appends create followed by start. Deletion appends stop followed by destroy. Modification
 * appends a single modify step. Each method writes only to the step list passed in, and the order
 * of its add calls sets the order in which the steps appear.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqLU62Listener;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqLU62ListenerStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqListenerStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqLU62ListenerStep;
import com.torrotro.deployit.plugin.wmq.step.StartWmqListenerStep;
import com.torrotro.deployit.plugin.wmq.step.StopWmqListenerStep;

import java.util.List;

public class WmqLU62ListenerToWmqQueueManagerMapper extends
		ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqLU62Listener, WmqResourceMapping, WmqQueueManager> {

	public WmqLU62ListenerToWmqQueueManagerMapper(Change<Deployment> deploymentChange) {
		super(deploymentChange);
	}

	/**
	 * The listener must exist before it can be started, hence create first and start second.
	 */
	protected void generateAdditionStepsForAddedMapping(WmqLU62Listener wmqLU62Listener, WmqQueueManager wmqQmanager,
			List<Step> steps) {
		steps.add(new CreateWmqLU62ListenerStep(wmqLU62Listener, wmqQmanager));
		steps.add(new StartWmqListenerStep(wmqLU62Listener, wmqQmanager));
	}

	/**
	 * Stopping comes first so the listener is not destroyed while it is still running.
	 */
	protected void generateDeletionStepsForDeletedMapping(WmqLU62Listener wmqLU62Listener, WmqQueueManager wmqQmanager,
			List<Step> steps) {
		steps.add(new StopWmqListenerStep(wmqLU62Listener, wmqQmanager));
		steps.add(new DestroyWmqListenerStep(wmqLU62Listener, wmqQmanager));
	}

	/**
	 * The old listener and old queue manager are unused. The modify step uses the new values only,
	 * with no stop or restart around it.
	 */
	protected void generateModificationStepsForModifiedMapping(WmqLU62Listener oldLU62Listener,
			WmqQueueManager oldQmanager, WmqLU62Listener newLU62Listener, WmqQueueManager newQmanager, List<Step> steps) {
		steps.add(new ModifyWmqLU62ListenerStep(newLU62Listener, newQmanager));
	}
}
