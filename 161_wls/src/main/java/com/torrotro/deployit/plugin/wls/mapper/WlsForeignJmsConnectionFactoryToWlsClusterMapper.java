/*
 * Turns added and deleted mappings of a foreign JMS connection factory onto a WebLogic cluster
 * into create and destroy steps. Each hook emits a step only when the cluster's
 * isRunningVersionGreaterThan9 check passes. Otherwise the mapping yields no steps. The JMS module
 * name for each step comes from JmsMapperUtils, using the inherited change and the cluster itself.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsClusterResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsForeignJmsConnectionFactory;
import com.torrotro.deployit.plugin.wls.step.CreateWlsForeignJmsConnectionFactoryStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsForeignJmsConnectionFactoryStep;

import java.util.List;

public class WlsForeignJmsConnectionFactoryToWlsClusterMapper extends
        MappingAgnosticStepGeneratingMapper<WlsForeignJmsConnectionFactory, WlsClusterResourceMapping, WlsCluster> {
    public WlsForeignJmsConnectionFactoryToWlsClusterMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsForeignJmsConnectionFactory foreignJmsConnectionFactory, WlsCluster cluster, List<Step> steps) {
        // When this check fails, nothing is appended and the mapping is skipped silently rather
        // than rejected.
        if (cluster.isRunningVersionGreaterThan9()) {
            steps.add(new CreateWlsForeignJmsConnectionFactoryStep(cluster.getDomain(),
                    JmsMapperUtils.getJmsModuleName(change, cluster), foreignJmsConnectionFactory));
        }
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsForeignJmsConnectionFactory foreignJmsConnectionFactory, WlsCluster cluster, List<Step> steps) {
        // This is the same gate as for additions, so a destroy step is only produced where a
        // create step would have been.
        if (cluster.isRunningVersionGreaterThan9()) {
            steps.add(new DestroyWlsForeignJmsConnectionFactoryStep(cluster.getDomain(),
                    JmsMapperUtils.getJmsModuleName(change, cluster), foreignJmsConnectionFactory));
        }
    }

}
