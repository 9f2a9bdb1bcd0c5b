/*
 * Creates and destroys WebSphere MQ topic connection factories on a WAS target.
 * MappingAgnosticStepGeneratingMapper hands these hooks only the factory and its target, ignoring
 * the mapping's own fields. An added mapping produces one create step, and a deleted mapping one
 * destroy step.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.was.ci.WasResourceMapping;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqTopicConnectionFactory;
import com.torrotro.deployit.plugin.was.step.CreateWasWmqTopicConnectionFactoryStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasWmqTopicConnectionFactoryStep;

import java.util.List;

public class WasWmqTopicConnectionFactoryToWasTargetMapper extends MappingAgnosticStepGeneratingMapper<WasWmqTopicConnectionFactory, WasResourceMapping, WasTarget> {

    public WasWmqTopicConnectionFactoryToWasTargetMapper(Change<Deployment> ch) {
        super(ch);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasWmqTopicConnectionFactory resource, WasTarget target, List<Step> steps) {
        // A single create step is added for each added mapping, with the target passed before the
        // factory.
        steps.add(new CreateWasWmqTopicConnectionFactoryStep(target, resource));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasWmqTopicConnectionFactory resource, WasTarget target, List<Step> steps) {
        // The destroy step takes the same target and factory pair as the create step, so the two
        // stay symmetric.
        steps.add(new DestroyWasWmqTopicConnectionFactoryStep(target, resource));
    }
}
