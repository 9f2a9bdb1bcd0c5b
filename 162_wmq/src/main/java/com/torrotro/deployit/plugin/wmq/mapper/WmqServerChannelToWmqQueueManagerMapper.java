/*
 * Turns changes to a server channel's mapping onto a queue manager into deployment steps. The base
 * mapper is built from the deployment change and calls one hook for each added, deleted or
 * modified mapping. Each hook appends exactly one step to the list it is given. Unlike the sender
 * and requester mappers, no start or stop step is ever added, so the channel is only defined,
 * altered or removed.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.ci.WmqServerChannel;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqServerChannelStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqChannelStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqServerChannelStep;

import java.util.List;

public class WmqServerChannelToWmqQueueManagerMapper extends ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqServerChannel, WmqResourceMapping, WmqQueueManager> {
    public WmqServerChannelToWmqQueueManagerMapper(final Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WmqServerChannel wmqServerChannel, WmqQueueManager wmqQueueManager, List<Step> steps) {
        // Only the create step is added, and nothing here starts the channel afterwards.
        steps.add(new CreateWmqServerChannelStep(wmqServerChannel, wmqQueueManager));
    }

	@Override
	protected void generateModificationStepsForModifiedMapping(
			WmqServerChannel oldWmqServerChannel, WmqQueueManager oldQueueManager, WmqServerChannel newWmqServerChannel,
			WmqQueueManager newQueueManager, List<Step> steps) {
			// The modify step is built from the new channel and new queue manager.
			steps.add(new ModifyWmqServerChannelStep(newWmqServerChannel,newQueueManager));
		
	}
	@Override
	protected void generateDeletionStepsForDeletedMapping(
			WmqServerChannel wmqServerChannel, WmqQueueManager wmqQueueManager, List<Step> steps) {
			// The channel is destroyed directly, with no stop step appended before it.
			steps.add(new DestroyWmqChannelStep(wmqServerChannel, wmqQueueManager));
		
	}
}
