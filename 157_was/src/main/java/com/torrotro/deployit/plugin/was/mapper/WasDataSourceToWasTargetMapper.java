/*
 * Creates and destroys WAS data sources on a scope. The base MappingAgnosticStepGeneratingMapper
 * passes only the resource and its target, so nothing on the mapping itself affects the steps. An
 * added mapping yields one create step and a deleted mapping one destroy step.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.was.ci.WasConfigurationToWasScopeMapping;
import com.torrotro.deployit.plugin.was.ci.WasDataSource;
import com.torrotro.deployit.plugin.was.ci.WasScope;
import com.torrotro.deployit.plugin.was.step.CreateWasDataSourceStep;
import com.torrotro.deployit.plugin.was.step.DestroyWasDataSourceStep;

import java.util.List;

public class WasDataSourceToWasTargetMapper extends MappingAgnosticStepGeneratingMapper<WasDataSource, WasConfigurationToWasScopeMapping, WasScope> {
    public WasDataSourceToWasTargetMapper(Change<Deployment> ch) {
        super(ch);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasDataSource resource, WasScope target, List<Step> steps) {
        // One create step per added mapping, built from the data source and the scope it is mapped
        // to.
        steps.add(new CreateWasDataSourceStep(resource, target));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasDataSource resource, WasScope target, List<Step> steps) {
        // The destroy step needs the same pair, the data source and the scope, to locate what to
        // remove.
        steps.add(new DestroyWasDataSourceStep(resource, target));
    }
}
