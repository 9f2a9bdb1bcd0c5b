/*
 * Turns EJB JAR to WasTarget mappings into deployment steps. Each added mapping yields one deploy
 * step, and each deleted mapping yields a stop step followed by an undeploy step. Start steps are
 * not made with the deploy step; generateStartSteps must be called on its own to add them, one per
 * added mapping.
 */
package com.torrotro.deployit.plugin.was.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.plugin.was.ci.WasEjbJarMapping;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.step.WasDeployApplicationStep;
import com.torrotro.deployit.plugin.was.step.WasStartApplicationStep;
import com.torrotro.deployit.plugin.was.step.WasStopApplicationStep;
import com.torrotro.deployit.plugin.was.step.WasUndeployApplicationStep;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class EjbJarToWasTargetMapper extends StepGeneratingMapper<EjbJar, WasEjbJarMapping, WasTarget> {

    public EjbJarToWasTargetMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(EjbJar ci, WasEjbJarMapping mapping, WasTarget wasServerOrCluster, List<Step> steps) {
        int startingWeight = mapping.getStartingWeight();
        // The deploy step takes a set of targets, but this mapping always deploys to exactly one
        // server or cluster, so it is wrapped in an immutable singleton set.
        Set<WasTarget> targets = Collections.singleton(wasServerOrCluster);
        steps.add(new WasDeployApplicationStep(wasServerOrCluster.getCell(), ci, targets, mapping.getSharedLibraries(), startingWeight, mapping.getMdbListenerPortBindings()));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(EjbJar ci, WasEjbJarMapping mapping, WasTarget target, List<Step> steps) {
        // The stop step is added before the undeploy step, so the application is stopped on the
        // target before it is removed from the cell.
        steps.add(new WasStopApplicationStep(target, ci));
        steps.add(new WasUndeployApplicationStep(target.getCell(), ci));
    }

    public void generateStartSteps(List<Step> steps) {
        // addedMappings comes from the StepGeneratingMapper base; each entry yields one start
        // step, in that collection's iteration order.
        for (WasEjbJarMapping m : addedMappings) {
            generateStartStep(m.getSource(), m.getTarget(), steps);
        }
    }

    protected void generateStartStep(EjbJar ejbJar, WasTarget wasServer, List<Step> steps) {
        steps.add(new WasStartApplicationStep(wasServer, ejbJar));
    }

}
