/*
 * Turns changes to a topic's mapping onto a queue manager into deployment steps. The base mapper
 * is built from the deployment change and calls one hook for each added, deleted or modified
 * mapping. Each hook appends exactly one topic-specific step to the list it is handed, and there
 * is no start or stop step.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.ci.WmqTopic;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqTopicStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqTopicStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqTopicStep;

import java.util.List;

public class WmqTopicToWmqQueueManagerMapper extends ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqTopic, WmqResourceMapping, WmqQueueManager> {
    public WmqTopicToWmqQueueManagerMapper(final Change<Deployment> change) {
        super(change);
    }

    @Override
	protected void generateAdditionStepsForAddedMapping(WmqTopic wmqtopic, WmqQueueManager wmqqueuemanager, List<Step> steps) {
		// The topic is created on the queue manager it is mapped to.
		steps.add(new CreateWmqTopicStep(wmqtopic, wmqqueuemanager));
	}

	@Override
	protected void generateDeletionStepsForDeletedMapping(WmqTopic wmqtopic, WmqQueueManager wmqqueuemanager, List<Step> steps) {
		// Deletion removes the topic with its own destroy step.
		steps.add(new DestroyWmqTopicStep(wmqtopic, wmqqueuemanager));
	}

	@Override
	protected void generateModificationStepsForModifiedMapping(WmqTopic oldTopic, WmqQueueManager oldQueueManager,
			WmqTopic newTopic, WmqQueueManager newQueueManager,
			List<Step> steps) {
			// The modify step is built only from the new topic and new queue manager.
			steps.add(new ModifyWmqTopicStep(newTopic,newQueueManager));
	}

}
