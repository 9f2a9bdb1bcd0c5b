/*
 * Emits one create step for each added mail session mapping onto a WebLogic server, and one
 * destroy step for each deleted mapping. The logic is the same as the cluster variant, with no
 * version check.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsMailSession;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsServerResourceMapping;
import com.torrotro.deployit.plugin.wls.step.CreateWlsMailSessionStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsMailSessionStep;

import java.util.List;

public class WlsMailSessionToWlsServerMapper extends MappingAgnosticStepGeneratingMapper<WlsMailSession, WlsServerResourceMapping, WlsServer> {

    public WlsMailSessionToWlsServerMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsMailSession newSource, WlsServer newTarget, List<Step> steps) {
        // The server supplies its domain and is also passed as the create step's target.
        steps.add(new CreateWlsMailSessionStep(newSource, newTarget.getDomain(), newTarget));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsMailSession oldSource, WlsServer oldTarget, List<Step> steps) {
        // Removal uses only the session and the old server's domain; the server itself is not
        // passed.
        steps.add(new DestroyWlsMailSessionStep(oldSource, oldTarget.getDomain()));
    }
}
