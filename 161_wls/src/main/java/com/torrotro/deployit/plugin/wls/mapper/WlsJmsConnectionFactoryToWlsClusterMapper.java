/*
 * Converts added and deleted mappings of a JMS connection factory onto a WebLogic cluster into
 * create and destroy steps. Both hooks run only when the cluster's isRunningVersionGreaterThan9
 * check passes. The JMS module name is resolved per cluster through JmsMapperUtils.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsClusterResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsConnectionFactory;
import com.torrotro.deployit.plugin.wls.step.CreateWlsJmsConnectionFactoryStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsJmsConnectionFactoryStep;

import java.util.List;

public class WlsJmsConnectionFactoryToWlsClusterMapper
        extends MappingAgnosticStepGeneratingMapper<WlsJmsConnectionFactory, WlsClusterResourceMapping, WlsCluster> {

    public WlsJmsConnectionFactoryToWlsClusterMapper(Change<Deployment> deploymentChange) {
        super(deploymentChange);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsJmsConnectionFactory newSource, WlsCluster cluster, List<Step> steps) {
        if (cluster.isRunningVersionGreaterThan9()) {
            // This step takes the connection factory before the module name, which is the reverse
            // of the foreign resource steps. Keep that argument order when editing.
            steps.add(new CreateWlsJmsConnectionFactoryStep(cluster.getDomain(), newSource, JmsMapperUtils.getJmsModuleName(change, cluster)));
        }
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsJmsConnectionFactory oldSource, WlsCluster cluster, List<Step> steps) {
        if (cluster.isRunningVersionGreaterThan9()) {
            // Deletion passes the same domain, source and module arguments in the same order as
            // creation. When the version check fails, nothing is added.
            steps.add(new DestroyWlsJmsConnectionFactoryStep(cluster.getDomain(), oldSource, JmsMapperUtils.getJmsModuleName(change, cluster)));
        }
    }
}
