/*
 * Maps a WMQ topic connection factory onto a WebSphere target, adding a create step when the
 * mapping is added and a destroy step when it is deleted.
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

/**
 * Only the resource and target reach these hooks, so the mapping's own settings never affect the
 * steps; modifications have no override here.
 */
public class WasWmqTopicConnectionFactoryToWasTargetMapper extends MappingAgnosticStepGeneratingMapper<WasWmqTopicConnectionFactory, WasResourceMapping, WasTarget> {

    public WasWmqTopicConnectionFactoryToWasTargetMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasWmqTopicConnectionFactory resource, WasTarget target, List<Step> steps) {
        // The step constructors take the target first and the factory second.
        steps.add(new CreateWasWmqTopicConnectionFactoryStep(target, resource));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasWmqTopicConnectionFactory resource, WasTarget target, List<Step> steps) {
        steps.add(new DestroyWasWmqTopicConnectionFactoryStep(target, resource));
    }
}
