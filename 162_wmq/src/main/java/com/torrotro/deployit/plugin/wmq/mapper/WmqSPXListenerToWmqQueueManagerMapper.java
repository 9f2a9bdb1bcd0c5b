/*
 * Turns changes to an SPX listener's mapping onto a queue manager into ordered deployment steps.
 * The base mapper is built from the deployment change and calls one hook for each added, deleted
 * or modified mapping. Each hook appends its steps to the list it is given, in running order.
 * Addition creates and then starts the listener, deletion stops and then destroys it, and
 * modification adds a single modify step. The start, stop and destroy steps are the general
 * listener steps.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.ci.WmqSPXListener;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqSPXListenerStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqListenerStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqSPXListenerStep;
import com.torrotro.deployit.plugin.wmq.step.StartWmqListenerStep;
import com.torrotro.deployit.plugin.wmq.step.StopWmqListenerStep;

import java.util.List;

public class WmqSPXListenerToWmqQueueManagerMapper extends
		ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqSPXListener, WmqResourceMapping, WmqQueueManager> {

    public WmqSPXListenerToWmqQueueManagerMapper(final Change<Deployment> change) {
        super(change);
    }

    @Override
	protected void generateAdditionStepsForAddedMapping(WmqSPXListener wmqSpxListener, WmqQueueManager wmqQmanager, List<Step> steps) {
        steps.add(new CreateWmqSPXListenerStep(wmqSpxListener,wmqQmanager));
        // Start follows create because it needs the listener that the create step defines.
        steps.add(new StartWmqListenerStep(wmqSpxListener,wmqQmanager));
	}

	@Override
	protected void generateDeletionStepsForDeletedMapping(
			WmqSPXListener wmqSpxListener, WmqQueueManager wmqQmanager, List<Step> steps) {
        // Stop goes first so the listener is halted before the destroy step removes it.
        steps.add(new StopWmqListenerStep(wmqSpxListener,wmqQmanager));
        steps.add(new DestroyWmqListenerStep(wmqSpxListener,wmqQmanager));
	}

	@Override
	protected void generateModificationStepsForModifiedMapping(
			WmqSPXListener oldSpxListener, WmqQueueManager oldQueueManager,
			WmqSPXListener newSpxListener, WmqQueueManager newQueueManager,	List<Step> steps) {
		
		// The listener is neither stopped nor restarted here; only the new listener and new queue
		// manager reach the modify step.
		steps.add(new ModifyWmqSPXListenerStep(newSpxListener,newQueueManager));
	}
	
	
    

}
