/*
 * Turns each change to a remote queue's mapping onto a queue manager into deployment steps. The
 * base mapper is built from the deployment change and calls one of three hooks, for an added,
 * deleted or modified mapping. Each hook appends exactly one step to the list it is handed, and no
 * start or stop step is involved.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqRemoteQueue;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqRemoteQueueStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqQueueStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqRemoteQueueStep;

import java.util.List;

public class WmqRemoteQueueToWmqQueueManagerMapper extends ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqRemoteQueue, WmqResourceMapping, WmqQueueManager> {
    public WmqRemoteQueueToWmqQueueManagerMapper(final Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WmqRemoteQueue RemoteQ, WmqQueueManager wmqQManager, List<Step> steps) {
        // The create step gets both the queue and the queue manager it is mapped to.
        steps.add(new CreateWmqRemoteQueueStep(RemoteQ, wmqQManager));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WmqRemoteQueue RemoteQ, WmqQueueManager wmqQManager, List<Step> steps) {
        // Removal uses the queue destroy step rather than one made only for remote queues.
        steps.add(new DestroyWmqQueueStep(RemoteQ,wmqQManager));
    }

    @Override
    protected void generateModificationStepsForModifiedMapping(WmqRemoteQueue oldRemoteQ, WmqQueueManager oldQueueManager, WmqRemoteQueue newRemoteQ, WmqQueueManager newQueueManager, List<Step> steps) {
        // The modify step is built only from the new queue and the new queue manager.
        steps.add(new ModifyWmqRemoteQueueStep(newRemoteQ, newQueueManager));

	}
}
