/*
 * Maps a WMQ topic onto a WebSphere target, adding one create step for an added mapping and one
 * destroy step for a deleted one.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.was.ci.WasResourceMapping;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqTopic;
import com.torrotro.deployit.plugin.was.step.CreateWasWmqTopicStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasWmqTopicStep;

import java.util.List;

/**
 * The hooks see only the topic and its target, so mapping properties never change the steps
 * produced.
 */
public class WasWmqTopicToWasTargetMapper extends MappingAgnosticStepGeneratingMapper<WasWmqTopic, WasResourceMapping, WasTarget> {

    public WasWmqTopicToWasTargetMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasWmqTopic resource, WasTarget target, List<Step> steps) {
        // Steps take the target before the topic resource.
        steps.add(new CreateWasWmqTopicStep(target, resource));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasWmqTopic resource, WasTarget target, List<Step> steps) {
        steps.add(new DestroyWasWmqTopicStep(target, resource));
    }
}
