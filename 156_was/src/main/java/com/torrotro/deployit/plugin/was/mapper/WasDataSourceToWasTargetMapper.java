/*
 * Maps a WebSphere data source onto a scope, emitting one create step when the mapping is added
 * and one destroy step when it is removed.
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

/**
 * The inherited hooks receive only the resource and target, so the mapping's own properties never
 * influence the steps, and no modification hook is overridden here.
 */
public class WasDataSourceToWasTargetMapper extends MappingAgnosticStepGeneratingMapper<WasDataSource, WasConfigurationToWasScopeMapping, WasScope> {

    public WasDataSourceToWasTargetMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WasDataSource resource, WasScope target, List<Step> steps) {
        // Unlike the WMQ mappers, the data source steps take the resource before the target.
        steps.add(new CreateWasDataSourceStep(resource, target));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WasDataSource resource, WasScope target, List<Step> steps) {
        steps.add(new DestroyWasDataSourceStep(resource, target));
    }
}
