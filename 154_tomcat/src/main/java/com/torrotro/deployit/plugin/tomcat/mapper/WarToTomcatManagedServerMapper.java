/*
 * Produces HTTP-based deploy and undeploy steps for WAR files mapped to a managed Tomcat server.
 * Each added mapping contributes exactly one deploy step and each deleted mapping exactly one
 * undeploy step. Both steps are built from the target server and the mapping, and the steps
 * themselves carry out the transfer or removal when run.
 */
package com.torrotro.deployit.plugin.tomcat.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatManagedServer;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatWarMapping;
import com.torrotro.deployit.plugin.tomcat.step.TomcatHttpBasedDeployApplicationStep;
import com.torrotro.deployit.plugin.tomcat.step.TomcatHttpBasedUndeployApplicationStep;

import java.util.List;

public class WarToTomcatManagedServerMapper extends StepGeneratingMapper<War, TomcatWarMapping, TomcatManagedServer> {
    public WarToTomcatManagedServerMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(War newSource, TomcatWarMapping mapping, TomcatManagedServer newTarget, List<Step> steps) {
        steps.add(new TomcatHttpBasedDeployApplicationStep(newTarget, mapping));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(War oldSource, TomcatWarMapping mapping, TomcatManagedServer oldTarget, List<Step> steps) {
        steps.add(new TomcatHttpBasedUndeployApplicationStep(oldTarget, mapping));
    }
}
