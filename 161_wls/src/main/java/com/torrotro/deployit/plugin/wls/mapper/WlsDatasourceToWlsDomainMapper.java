/*
 * Maps data sources onto a WebLogic domain. Each added data source is created on the domain for
 * the targets listed in its mapping, and each removed one is destroyed on the domain, with no
 * version check either way.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsDataSource;
import com.torrotro.deployit.plugin.wls.ci.WlsDatasourceToDomainMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.step.CreateWlsDataSourceStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsDataSourceStep;

import java.util.List;

public class WlsDatasourceToWlsDomainMapper extends StepGeneratingMapper<WlsDataSource, WlsDatasourceToDomainMapping, WlsDomain> {
    /**
     * Lets the caller choose whether default mappings apply; the one-argument constructor leaves
     * that choice to the superclass.
     */
    public WlsDatasourceToWlsDomainMapper(Change<Deployment> change, boolean applyDefaultMappings) {
        super(change, applyDefaultMappings);
    }

    public WlsDatasourceToWlsDomainMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsDataSource newMappingSource, WlsDatasourceToDomainMapping
            newMapping, WlsDomain newMappingTarget, List<Step> steps) {

        // The mapping's own target list is passed along, so the data source is created for those
        // targets within the domain.
        steps.add(new CreateWlsDataSourceStep(newMappingTarget, newMapping.getTargets(), newMappingSource));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsDataSource oldMappingSource, WlsDatasourceToDomainMapping
            oldVersionOfModifiedMapping, WlsDomain oldMappingTarget, List<Step> steps) {

        // Deletion needs only the domain and the data source, not the targets the mapping listed.
        steps.add(new DestroyWlsDataSourceStep(oldMappingTarget, oldMappingSource));
    }
}
