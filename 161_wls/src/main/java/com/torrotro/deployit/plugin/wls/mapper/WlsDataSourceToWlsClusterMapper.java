/*
 * Creates a WebLogic data source for a cluster when its mapping is added and destroys it when
 * removed. Clusters that do not report a version greater than 9 get no steps in either direction.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsClusterResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsDataSource;
import com.torrotro.deployit.plugin.wls.step.CreateWlsDataSourceStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsDataSourceStep;

import java.util.List;

public class WlsDataSourceToWlsClusterMapper extends
        MappingAgnosticStepGeneratingMapper<WlsDataSource, WlsClusterResourceMapping, WlsCluster>
{

    public WlsDataSourceToWlsClusterMapper(Change<Deployment> change)
    {
        super(change);
    }

    /**
     * Creation is aimed at the cluster itself, whereas deletion below goes through the cluster's
     * domain.
     */
    @Override
    protected void generateAdditionStepsForAddedMapping(WlsDataSource ds, WlsCluster cluster, List<Step> steps)
    {
        if (cluster.isRunningVersionGreaterThan9())
            steps.add(new CreateWlsDataSourceStep(cluster, ds));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsDataSource ds, WlsCluster cluster, List<Step> steps)
    {
        if (cluster.isRunningVersionGreaterThan9())
            steps.add(new DestroyWlsDataSourceStep(cluster.getDomain(), ds));
    }
}
