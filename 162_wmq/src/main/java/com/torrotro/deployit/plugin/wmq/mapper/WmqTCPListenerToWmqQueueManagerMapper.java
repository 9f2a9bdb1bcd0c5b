/*
 * Turns changes to a TCP listener's mapping onto a queue manager into ordered deployment steps.
 * The base mapper is built from the deployment change and calls one hook for each added, deleted
 * or modified mapping. Each hook appends its steps to a shared list in running order. Addition
 * creates and then starts the listener, deletion stops and then destroys it, and modification adds
 * one modify step. The start, stop and destroy steps are the same general listener steps the SPX
 * listener mapper uses.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.ci.WmqTCPListener;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqTCPListenerStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqListenerStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqTCPListenerStep;
import com.torrotro.deployit.plugin.wmq.step.StartWmqListenerStep;
import com.torrotro.deployit.plugin.wmq.step.StopWmqListenerStep;

import java.util.List;

public class WmqTCPListenerToWmqQueueManagerMapper extends
		ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqTCPListener, WmqResourceMapping, WmqQueueManager> {

    public WmqTCPListenerToWmqQueueManagerMapper(final Change<Deployment> change) {
        super(change);
    }

    @Override
	protected void generateAdditionStepsForAddedMapping(WmqTCPListener wmqTcpListener, WmqQueueManager wmqQmanager, List<Step> steps) {
        steps.add(new CreateWmqTCPListenerStep(wmqTcpListener,wmqQmanager));
        // Start is appended after create because it needs the listener that create defines.
        steps.add(new StartWmqListenerStep(wmqTcpListener,wmqQmanager));
	}

	@Override
	protected void generateDeletionStepsForDeletedMapping(
			WmqTCPListener wmqTcpListener, WmqQueueManager wmqQmanager, List<Step> steps) {
        // The listener is stopped first, so the destroy step removes a listener that is no longer
        // running.
        steps.add(new StopWmqListenerStep(wmqTcpListener,wmqQmanager));
        steps.add(new DestroyWmqListenerStep(wmqTcpListener,wmqQmanager));
	}

	@Override
	protected void generateModificationStepsForModifiedMapping(
			WmqTCPListener oldTcpListener, WmqQueueManager oldQueueManager,
			WmqTCPListener newTcpListener, WmqQueueManager newQueueManager,	List<Step> steps) {
		
		// No stop or restart is added around the change; only the new listener and new queue
		// manager reach the modify step.
		steps.add(new ModifyWmqTCPListenerStep(newTcpListener,newQueueManager));
	}
	
	
    

}
