/*
 * Turns changes to a requester channel's mapping onto a queue manager into ordered deployment
 * steps. The base mapper is built from the deployment change and calls one hook for each added,
 * deleted or modified mapping. Each hook appends to the shared step list in the order the steps
 * must run. Addition ends with the channel started, deletion stops it before removing it, and
 * modification only alters the definition in place.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqRequesterChannel;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqRequesterChannelStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqChannelStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqRequesterChannelStep;
import com.torrotro.deployit.plugin.wmq.step.StartWmqChannelStep;
import com.torrotro.deployit.plugin.wmq.step.StopWmqChannelStep;

import java.util.List;

public class WmqRequesterChannelToWmqQueueManagerMapper extends ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqRequesterChannel, WmqResourceMapping, WmqQueueManager> {

    public WmqRequesterChannelToWmqQueueManagerMapper(final Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WmqRequesterChannel wmqRequesterChannel, WmqQueueManager wmqQueueManager, List<Step> steps) {
        steps.add(new CreateWmqRequesterChannelStep(wmqRequesterChannel, wmqQueueManager));
        // Start is appended after create because it acts on the channel that the create step
        // defines on this queue manager.
        steps.add(new StartWmqChannelStep(wmqRequesterChannel, wmqQueueManager));
    }


	@Override
	protected void generateModificationStepsForModifiedMapping(
			WmqRequesterChannel oldWmqRequesterChannel,
			WmqQueueManager oldQueueManager, 
			WmqRequesterChannel newWmqRequesterChannel,
			WmqQueueManager newQueueManager, List<Step> steps) {
		
		// Only a modify step is added, with no stop or restart around it, and it is built from the
		// new channel and new queue manager.
		steps.add(new ModifyWmqRequesterChannelStep(newWmqRequesterChannel,newQueueManager));
	}
	
	
	@Override
	protected void generateDeletionStepsForDeletedMapping(
			WmqRequesterChannel wmqRequesterChannel, WmqQueueManager wmqQueueManager, List<Step> steps) {
        // Stop is appended before destroy, so the channel is halted before its definition is
        // removed.
        steps.add(new StopWmqChannelStep(wmqRequesterChannel, wmqQueueManager));
        steps.add(new DestroyWmqChannelStep(wmqRequesterChannel, wmqQueueManager));
		
	}    
}
