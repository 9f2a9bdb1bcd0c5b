/*
 * Maps a WMQ queue connection factory onto a WebSphere target, adding a create step when the
 * mapping appears and a destroy step when it disappears.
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

/**
 * Only additions and deletions are handled; the mapping type is a type parameter whose contents
 * are never read by these hooks.
 */
public class WasWmqQueueConnectionFactoryToWasTargetMapper extends MappingAgnosticStepGeneratingMapper<WasWmqQueueConnectionFactory, WasResourceMapping, WasTarget> {

    public WasWmqQueueConnectionFactoryToWasTargetMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasWmqQueueConnectionFactory resource, WasTarget target, List<Step> steps) {
        // The step constructors take the target first and the resource second, the reverse of the
        // data source steps.
        steps.add(new CreateWasWmqQueueConnectionFactoryStep(target, resource));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasWmqQueueConnectionFactory resource, WasTarget target, List<Step> steps) {
        steps.add(new DestroyWasWmqQueueConnectionFactoryStep(target, resource));
    }
}
