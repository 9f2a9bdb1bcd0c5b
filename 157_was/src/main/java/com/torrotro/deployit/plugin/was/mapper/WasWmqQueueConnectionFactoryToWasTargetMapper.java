/*
 * Creates and destroys WebSphere MQ queue connection factories on a WAS target. Through
 * MappingAgnosticStepGeneratingMapper only the factory and its target reach these hooks, so
 * mapping properties play no part. Each added mapping gives one create step, and each deleted
 * mapping one destroy step.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.was.ci.WasResourceMapping;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqQueueConnectionFactory;
import com.torrotro.deployit.plugin.was.step.CreateWasWmqQueueConnectionFactoryStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasWmqQueueConnectionFactoryStep;

import java.util.List;

public class WasWmqQueueConnectionFactoryToWasTargetMapper extends MappingAgnosticStepGeneratingMapper<WasWmqQueueConnectionFactory, WasResourceMapping, WasTarget> {

    public WasWmqQueueConnectionFactoryToWasTargetMapper(Change<Deployment> ch) {
        super(ch);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasWmqQueueConnectionFactory resource, WasTarget target, List<Step> steps) {
        // One create step per added mapping, with the target passed before the factory.
        steps.add(new CreateWasWmqQueueConnectionFactoryStep(target, resource));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasWmqQueueConnectionFactory resource, WasTarget target, List<Step> steps) {
        // Removal uses the same target and factory pair, so it addresses what the create step
        // made.
        steps.add(new DestroyWasWmqQueueConnectionFactoryStep(target, resource));
    }
}
