/*
 * Converts added and deleted mappings of a JMS distributed queue onto a WebLogic cluster into
 * create and destroy steps. Both are gated by the cluster's isRunningVersionGreaterThan9 check.
 * The JMS module name is resolved from the change and the cluster via JmsMapperUtils.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsClusterResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsDistributedQueue;
import com.torrotro.deployit.plugin.wls.step.CreateWlsJmsDistributedQueueStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsJmsDistributedQueueStep;

import java.util.List;

public class WlsJmsDistributedQueueToWlsClusterMapper
        extends MappingAgnosticStepGeneratingMapper<WlsJmsDistributedQueue, WlsClusterResourceMapping, WlsCluster> {

    public WlsJmsDistributedQueueToWlsClusterMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsJmsDistributedQueue queue, WlsCluster cluster, List<Step> steps) {
        if (cluster.isRunningVersionGreaterThan9()) {
            // The module name comes before the queue in this step's constructor. A failed version
            // check adds nothing.
            steps.add(new CreateWlsJmsDistributedQueueStep(cluster.getDomain(), JmsMapperUtils.getJmsModuleName(change, cluster), queue));
        }
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsJmsDistributedQueue queue, WlsCluster cluster, List<Step> steps) {
        if (cluster.isRunningVersionGreaterThan9()) {
            // The destroy step mirrors the create step's arguments, so both address the same
            // module and queue.
            steps.add(new DestroyWlsJmsDistributedQueueStep(cluster.getDomain(), JmsMapperUtils.getJmsModuleName(change, cluster), queue));
        }
    }
}
