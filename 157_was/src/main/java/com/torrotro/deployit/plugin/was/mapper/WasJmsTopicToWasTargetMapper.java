/*
 * Creates and destroys JMS topics on a WAS target, choosing the step class by the topic's concrete
 * type. The base MappingAgnosticStepGeneratingMapper passes only the topic and target. Addition
 * and deletion use the same two-way type test, so a topic that is neither a WasWmqTopic nor a
 * WasSibJmsTopic adds no step in either direction.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.was.ci.WasJmsTopic;
import com.torrotro.deployit.plugin.was.ci.WasResourceMapping;
import com.torrotro.deployit.plugin.was.ci.WasSibJmsTopic;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.ci.WasWmqTopic;
import com.torrotro.deployit.plugin.was.step.CreateWasSibJmsTopicStep;
import com.torrotro.deployit.plugin.was.step.CreateWasWmqTopicStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasSibJmsTopicStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasWmqTopicStep;

import java.util.List;

public class WasJmsTopicToWasTargetMapper extends MappingAgnosticStepGeneratingMapper<WasJmsTopic, WasResourceMapping, WasTarget> {

    public WasJmsTopicToWasTargetMapper(final Change<Deployment> ch) {
        super(ch);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasJmsTopic resource, WasTarget target, List<Step> steps) {
        // The checks are tried in order, and the first match wins. Each branch casts to the type
        // it tested, so the matching step receives the specific topic class.
        if(resource instanceof WasWmqTopic) {
            steps.add(new CreateWasWmqTopicStep(target, (WasWmqTopic) resource));
        } else if(resource instanceof WasSibJmsTopic) {
            steps.add(new CreateWasSibJmsTopicStep(target, (WasSibJmsTopic) resource));
        }
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasJmsTopic resource, WasTarget target, List<Step> steps) {
        // This mirrors the addition branches, so each topic type is removed by the destroy step
        // that matches the create step used for it.
        if(resource instanceof WasWmqTopic) {
            steps.add(new DestroyWasWmqTopicStep(target, (WasWmqTopic) resource));
        } else if(resource instanceof WasSibJmsTopic) {
            steps.add(new DestroyWasSibJmsTopicStep(target, (WasSibJmsTopic) resource));
        }
    }
}
