/*
 * Maps a WMQ queue onto a WebSphere target, adding one create step for an added mapping and one
 * destroy step for a deleted one.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.was.ci.WasResourceMapping;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqQueue;
import com.torrotro.deployit.plugin.was.step.CreateWasWmqQueueStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasWmqQueueStep;

import java.util.List;

/**
 * The hooks see just the queue and its target, so mapping properties never change the generated
 * steps.
 */
public class WasWmqQueueToWasTargetMapper extends MappingAgnosticStepGeneratingMapper<WasWmqQueue, WasResourceMapping, WasTarget> {

    public WasWmqQueueToWasTargetMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasWmqQueue resource, WasTarget target, List<Step> steps) {
        // Steps take the target before the queue resource.
        steps.add(new CreateWasWmqQueueStep(target, resource));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasWmqQueue resource, WasTarget target, List<Step> steps) {
        steps.add(new DestroyWasWmqQueueStep(target, resource));
    }
}
