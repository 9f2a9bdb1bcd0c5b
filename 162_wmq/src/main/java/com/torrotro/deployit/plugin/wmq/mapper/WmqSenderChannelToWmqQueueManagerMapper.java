/*
 * Turns changes to a sender channel's mapping onto a queue manager into ordered deployment steps.
 * The base mapper is built from the deployment change and calls one hook for each added, deleted
 * or modified mapping. Each hook appends steps to a shared list in the order they must run. The
 * channel is started after it is created, and stopped before it is destroyed. Unlike the requester
 * mapper, modifying a sender channel also wraps the change in a stop and a restart.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.ci.WmqSenderChannel;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqSenderChannelStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqChannelStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqSenderChannelStep;
import com.torrotro.deployit.plugin.wmq.step.StartWmqChannelStep;
import com.torrotro.deployit.plugin.wmq.step.StopWmqChannelStep;

import java.util.List;

public class WmqSenderChannelToWmqQueueManagerMapper extends ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqSenderChannel, WmqResourceMapping, WmqQueueManager> {

    public WmqSenderChannelToWmqQueueManagerMapper(final Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WmqSenderChannel wmqSenderChannel, WmqQueueManager wmqQueueManager, List<Step> steps) {
        steps.add(new CreateWmqSenderChannelStep(wmqSenderChannel, wmqQueueManager));
        // Start is appended after create because it acts on the channel that create just defined.
        steps.add(new StartWmqChannelStep(wmqSenderChannel, wmqQueueManager));
    }


	@Override
	protected void generateModificationStepsForModifiedMapping(
			WmqSenderChannel oldWmqSenderChannel,
			WmqQueueManager oldQueueManager, 
			WmqSenderChannel newWmqSenderChannel,
			WmqQueueManager newQueueManager, 
			List<Step> steps) {
		
		// A modification yields three steps in this order: stop, modify, start. The stop step
		// takes the old channel definition but the new queue manager. Modify and start both use
		// the new channel.
		steps.add(new StopWmqChannelStep(oldWmqSenderChannel,newQueueManager));
		steps.add(new ModifyWmqSenderChannelStep(newWmqSenderChannel,newQueueManager));
		steps.add(new StartWmqChannelStep(newWmqSenderChannel, newQueueManager));
	}
	
	
	@Override
	protected void generateDeletionStepsForDeletedMapping(
			WmqSenderChannel wmqSenderChannel, WmqQueueManager wmqQueueManager,
			List<Step> steps) {
        // Stop comes before destroy so the channel is no longer running when it is deleted.
        steps.add(new StopWmqChannelStep(wmqSenderChannel, wmqQueueManager));
        steps.add(new DestroyWmqChannelStep(wmqSenderChannel, wmqQueueManager));
		
	}
    

}
