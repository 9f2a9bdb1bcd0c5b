/*
 * Emits one create step for each added mail session mapping onto a WebLogic cluster, and one
 * destroy step for each deleted mapping. No version check applies and no JMS module is involved.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsClusterResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsMailSession;
import com.torrotro.deployit.plugin.wls.step.CreateWlsMailSessionStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsMailSessionStep;

import java.util.List;

public class WlsMailSessionToWlsClusterMapper extends MappingAgnosticStepGeneratingMapper<WlsMailSession, WlsClusterResourceMapping, WlsCluster> {

    public WlsMailSessionToWlsClusterMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsMailSession newSource, WlsCluster newTarget, List<Step> steps) {
        // The cluster is passed twice: once for its domain and once as the create step's target.
        steps.add(new CreateWlsMailSessionStep(newSource, newTarget.getDomain(), newTarget));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsMailSession oldSource, WlsCluster oldTarget, List<Step> steps) {
        // The destroy step receives only the session and the old cluster's domain, not the cluster
        // itself.
        steps.add(new DestroyWlsMailSessionStep(oldSource, oldTarget.getDomain()));
    }
}
