/*
 * Converts added and deleted mappings of a foreign JMS server onto a WebLogic cluster into create
 * and destroy steps. Both are gated by the cluster's isRunningVersionGreaterThan9 check. The JMS
 * module name is resolved from the change and the cluster through JmsMapperUtils.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsClusterResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsForeignJmsServer;
import com.torrotro.deployit.plugin.wls.step.CreateWlsForeignJmsServerStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsForeignJmsServerStep;

import java.util.List;

public class WlsForeignServerToWlsClusterMapper extends MappingAgnosticStepGeneratingMapper<WlsForeignJmsServer, WlsClusterResourceMapping, WlsCluster> {

    public WlsForeignServerToWlsClusterMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsForeignJmsServer foreignJmsServer, WlsCluster cluster, List<Step> steps) {
        // When the version check fails, no step is added and the added mapping produces nothing.
        if (cluster.isRunningVersionGreaterThan9()) {
            steps.add(new CreateWlsForeignJmsServerStep(cluster.getDomain(), JmsMapperUtils.getJmsModuleName(change, cluster), foreignJmsServer));
        }
    }


    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsForeignJmsServer foreignJmsServer, WlsCluster cluster, List<Step> steps) {
        // Deletion uses the same gate and the same module lookup, so a removal targets the module
        // an addition would have used.
        if (cluster.isRunningVersionGreaterThan9()) {
            steps.add(new DestroyWlsForeignJmsServerStep(cluster.getDomain(), JmsMapperUtils.getJmsModuleName(change, cluster), foreignJmsServer));
        }
    }
}
