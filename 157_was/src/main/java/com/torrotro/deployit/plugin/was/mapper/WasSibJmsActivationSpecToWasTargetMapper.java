/*
 * Creates and destroys SIB JMS activation specifications on a WAS target. The base
 * MappingAgnosticStepGeneratingMapper supplies only the resource and the target, so each added
 * mapping adds one create step and each deleted mapping one destroy step.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.was.ci.WasResourceMapping;
import com.torrotro.deployit.plugin.was.ci.WasSibJmsActivationSpec;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.step.CreateWasSibJmsActivationSpecStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasSibJmsActivationSpecStep;

import java.util.List;

public class WasSibJmsActivationSpecToWasTargetMapper extends MappingAgnosticStepGeneratingMapper<WasSibJmsActivationSpec, WasResourceMapping, WasTarget> {

    public WasSibJmsActivationSpecToWasTargetMapper(Change<Deployment> ch) {
        super(ch);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasSibJmsActivationSpec resource, WasTarget target, List<Step> steps) {
        // The target comes first in the step's constructor here, the reverse of the data-source
        // steps.
        steps.add(new CreateWasSibJmsActivationSpecStep(target, resource));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasSibJmsActivationSpec resource, WasTarget target, List<Step> steps) {
        // The destroy step receives the same target and resource pair that was used to create it.
        steps.add(new DestroyWasSibJmsActivationSpecStep(target, resource));
    }
}
