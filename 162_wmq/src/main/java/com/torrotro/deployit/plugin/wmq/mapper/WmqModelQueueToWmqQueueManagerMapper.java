/*
 * Maps model queues onto a queue manager by turning each added, deleted or modified mapping in a
 * deployment change into one deployment step. The constructor forwards the change to the generic
 * superclass. The deletion and modification methods carry @Override, so the compiler checks them
 * against the superclass signatures. Every method appends to the supplied list and returns
 * nothing.
 */
package com.torrotro.deployit.plugin.wmq.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wmq.ci.WmqModelQueue;
import com.torrotro.deployit.plugin.wmq.ci.WmqQueueManager;
import com.torrotro.deployit.plugin.wmq.ci.WmqResourceMapping;
import com.torrotro.deployit.plugin.wmq.step.CreateWmqModelQueueStep;
import com.torrotro.deployit.plugin.wmq.step.DestroyWmqQueueStep;
import com.torrotro.deployit.plugin.wmq.step.ModifyWmqModelQueueStep;

import java.util.List;

public class WmqModelQueueToWmqQueueManagerMapper extends
        ModificationSupportingMappingAgnosticStepGeneratingMapper<WmqModelQueue, WmqResourceMapping, WmqQueueManager> {

    public WmqModelQueueToWmqQueueManagerMapper(Change<Deployment> deploymentChange) {
        super(deploymentChange);
    }

    /**
     * A single create step for the model queue on its queue manager.
     */
    protected void generateAdditionStepsForAddedMapping(WmqModelQueue modelQ, WmqQueueManager wmqQManager, List<Step> steps) {
        steps.add(new CreateWmqModelQueueStep(modelQ, wmqQManager));
    }

    /**
     * Deletion reuses DestroyWmqQueueStep, the step the alias queue mapper also uses.
     */
    @Override
    protected void generateDeletionStepsForDeletedMapping(WmqModelQueue modelQ, WmqQueueManager wmqQManager, List<Step> steps) {
        steps.add(new DestroyWmqQueueStep(modelQ, wmqQManager));
    }

    /**
     * The old model queue and old manager are passed in but never read. The step is built from
     * newModelQ and newQUeueManager.
     */
    @Override
    protected void generateModificationStepsForModifiedMapping(WmqModelQueue oldModelQ, WmqQueueManager oldQManager, WmqModelQueue newModelQ,
            WmqQueueManager newQUeueManager, List<Step> steps) {
        steps.add(new ModifyWmqModelQueueStep(newModelQ, newQUeueManager));
    }
}
