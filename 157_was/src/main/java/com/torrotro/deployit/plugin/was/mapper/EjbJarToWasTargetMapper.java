/*
 * Turns EJB JAR mapping changes into WebSphere steps. An added mapping yields one deploy step
 * aimed at its single target, and a deleted mapping yields a stop step followed by an undeploy
 * step. Start steps are not part of the addition steps: a caller gets them separately by invoking
 * generateStartSteps, which walks the base class's addedMappings.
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

public class EjbJarToWasTargetMapper extends StepGeneratingMapper<EjbJar,WasEjbJarMapping,WasTarget> {

    public EjbJarToWasTargetMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(EjbJar ejbJar, WasEjbJarMapping mapping, WasTarget target, List<Step> steps) {
        int startingWeight = mapping.getStartingWeight();
        // The deploy step takes a set of targets, so the mapping's one target is wrapped in a
        // single-element set.
        Set<WasTarget> targets = Collections.<WasTarget>singleton(target);
        steps.add(new WasDeployApplicationStep(target.getCell(), ejbJar, targets, mapping.getSharedLibraries(), startingWeight, mapping.getMdbListenerPortBindings()));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(EjbJar ejbJar, WasEjbJarMapping mapping, WasTarget target, List<Step> steps) {
        // The stop step is queued before the undeploy step, so the application is stopped before
        // it is removed.
        steps.add(new WasStopApplicationStep(target, ejbJar));
        steps.add(new WasUndeployApplicationStep(target.getCell(), ejbJar));
    }

    public void generateStartSteps(List<Step> steps) {
        // Only added mappings get a start step here; deleted mappings get none.
        for (WasEjbJarMapping m : addedMappings) {
            generateStartStep(m.getSource(), m.getTarget(), steps);
        }
    }

    //CHECKSTYLE:OFF: parameter number
    protected void generateStartStep(EjbJar ejbJar, WasTarget target, List<Step> steps) {
        steps.add(new WasStartApplicationStep(target, ejbJar));
    }
    //CHECKSTYLE:ON: parameter number


}
