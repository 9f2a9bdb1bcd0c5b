/*
 * Turns changes to a server-connection channel's mapping onto a queue manager into deployment
 * steps. The base mapper is built from the deployment change and calls one hook for each added,
 * deleted or modified mapping. Each hook appends exactly one step to the list it is handed. Like
 * the server channel mapper, it never adds a start or stop step. Deletion uses the channel destroy
 * step also used by the sender, requester and server channel mappers.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.ci.WmqServerConnectionChannel;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqServerConnectionChannelStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqChannelStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqServerConnectionChannelStep;

import java.util.List;

public class WmqServerConnectionChannelToWmqQueueManagerMapper extends ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqServerConnectionChannel, WmqResourceMapping, WmqQueueManager> {
    public WmqServerConnectionChannelToWmqQueueManagerMapper(final Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WmqServerConnectionChannel wmqServerConnectionChannel,
    													WmqQueueManager wmqQueueManager, List<Step> steps) {
        // A single create step is added, taking the channel and the queue manager it is mapped to.
        steps.add(new CreateWmqServerConnectionChannelStep(wmqServerConnectionChannel, wmqQueueManager));
    }

	@Override
	protected void generateModificationStepsForModifiedMapping(
			WmqServerConnectionChannel oldWmqServerConnectionChannel, 
			WmqQueueManager oldQueueManager, 
			WmqServerConnectionChannel newWmqServerConnectionChannel,
			WmqQueueManager newQueueManager, 
			List<Step> steps) {
			// The modify step is built only from the new channel and new queue manager.
			steps.add(new ModifyWmqServerConnectionChannelStep(newWmqServerConnectionChannel,newQueueManager));		
	}
	
	
	@Override
	protected void generateDeletionStepsForDeletedMapping(
				WmqServerConnectionChannel wmqServerConnectionChannel, 
				WmqQueueManager wmqQueueManager, 
				List<Step> steps) {
			// Destroy is the only deletion step, with no stop step before it.
			steps.add(new DestroyWmqChannelStep(wmqServerConnectionChannel, wmqQueueManager));		
	}
}
