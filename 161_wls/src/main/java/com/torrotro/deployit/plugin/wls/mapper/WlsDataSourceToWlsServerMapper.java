/*
 * Creates a WebLogic data source for a standalone server when its mapping is added and destroys it
 * when removed. Servers that do not report a version greater than 9 get no steps in either
 * direction.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsDataSource;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsServerResourceMapping;
import com.torrotro.deployit.plugin.wls.step.CreateWlsDataSourceStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsDataSourceStep;

import java.util.List;

public class WlsDataSourceToWlsServerMapper extends
        MappingAgnosticStepGeneratingMapper<WlsDataSource, WlsServerResourceMapping, WlsServer>
{

    public WlsDataSourceToWlsServerMapper(Change<Deployment> change)
    {
        super(change);
    }

    /**
     * Creation is aimed at the server itself, whereas deletion below goes through the server's
     * domain.
     */
    @Override
    protected void generateAdditionStepsForAddedMapping(WlsDataSource ds, WlsServer server, List<Step> steps)
    {
        if (server.isRunningVersionGreaterThan9())
            steps.add(new CreateWlsDataSourceStep(server, ds));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsDataSource ds, WlsServer server, List<Step> steps)
    {
        if (server.isRunningVersionGreaterThan9())
            steps.add(new DestroyWlsDataSourceStep(server.getDomain(), ds));
    }
}
