/*
 * Converts added and deleted mappings of a uniform distributed queue onto a WebLogic cluster into
 * create and destroy steps. Unlike the other cluster JMS mappers here, neither hook checks the
 * cluster version, so each mapping yields exactly one step.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsClusterResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsUniformDistributedQueue;
import com.torrotro.deployit.plugin.wls.step.CreateWlsJmsUniformDistributedQueueStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsJmsUniformDistributedQueueStep;

import java.util.List;

public class WlsJmsUniformDistributedQueueToWlsClusterMapper extends MappingAgnosticStepGeneratingMapper<WlsJmsUniformDistributedQueue, WlsClusterResourceMapping, WlsCluster> {

    public WlsJmsUniformDistributedQueueToWlsClusterMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsJmsUniformDistributedQueue newSource, WlsCluster cluster, List<Step> steps) {
        // The queue comes before the module name in this constructor. The module name is resolved
        // from the change and the cluster through JmsMapperUtils.
        steps.add(new CreateWlsJmsUniformDistributedQueueStep(cluster.getDomain(), newSource, JmsMapperUtils.getJmsModuleName(change, cluster)));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsJmsUniformDistributedQueue oldSource, WlsCluster cluster, List<Step> steps) {
        // Deletion mirrors addition with the same domain, queue and module arguments.
        steps.add(new DestroyWlsJmsUniformDistributedQueueStep(cluster.getDomain(), oldSource, JmsMapperUtils.getJmsModuleName(change, cluster)));
    }
}
