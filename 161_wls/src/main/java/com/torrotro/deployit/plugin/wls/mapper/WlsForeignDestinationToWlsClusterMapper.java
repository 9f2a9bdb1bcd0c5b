/*
 * Creates and destroys foreign JMS destinations for a cluster, but only when the cluster reports a
 * version greater than 9. Both directions act on the cluster's domain. Both pass a JMS module name
 * that JmsMapperUtils derives from the inherited change field and the cluster.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsClusterResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsForeignJmsDestination;
import com.torrotro.deployit.plugin.wls.step.CreateWlsForeignJmsDestinationStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsForeignJmsDestinationStep;

import java.util.List;

public class WlsForeignDestinationToWlsClusterMapper
    extends MappingAgnosticStepGeneratingMapper<WlsForeignJmsDestination, WlsClusterResourceMapping, WlsCluster>
{

    public WlsForeignDestinationToWlsClusterMapper(Change<Deployment> change)
    {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsForeignJmsDestination foreignJmsDestination, WlsCluster
                                                            cluster,
                                                        List<Step> steps)
    {
        // The step runs against the domain, not the cluster; the cluster serves only for the
        // version check and the module-name lookup.
        if (cluster.isRunningVersionGreaterThan9())
            steps.add(new CreateWlsForeignJmsDestinationStep(cluster.getDomain(), JmsMapperUtils.getJmsModuleName(change, cluster), foreignJmsDestination));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsForeignJmsDestination foreignJmsDestination, WlsCluster
                                                              cluster, List<Step> steps)
    {
        // Mirrors the addition, with the same version gate, the same domain and the same
        // module-name lookup.
        if (cluster.isRunningVersionGreaterThan9())
            steps.add(new DestroyWlsForeignJmsDestinationStep(cluster.getDomain(), JmsMapperUtils.getJmsModuleName(change, cluster), foreignJmsDestination));
    }

}
