/*
 * Turns changes to WAR mappings on JBoss servers into steps. An added mapping yields one deploy
 * step, and a deleted mapping yields one undeploy step. The StepGeneratingMapper base class, built
 * from the deployment Change, drives these callbacks.
 */
package com.torrotro.deployit.plugin.jbossas.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.plugin.jbossas.ci.JbossasServer;
import com.torrotro.deployit.plugin.jbossas.ci.JbossasWarMapping;
import com.torrotro.deployit.plugin.jbossas.step.JbossasDeployApplicationStep;
import com.torrotro.deployit.plugin.jbossas.step.JbossasUndeployApplicationStep;

import java.util.List;

public class WarToJbossasServerMapper extends
        StepGeneratingMapper<War, JbossasWarMapping, JbossasServer> {

    public WarToJbossasServerMapper(Change<Deployment> change) {
        super(change);
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(War newMappingSource, JbossasWarMapping newMapping, JbossasServer newMappingTarget, List<Step> steps) {
        // Appends one deploy step built from the target server, the WAR and its mapping. Because
        // it appends to the caller's list, step order follows the order of the callbacks.
        steps.add(new JbossasDeployApplicationStep(newMappingTarget, newMappingSource, newMapping));
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(War oldMappingSource, JbossasWarMapping oldVersionOfModifiedMapping, JbossasServer oldMappingTarget, List<Step> steps) {
        // Builds the undeploy step from the old version of the mapping, so it targets what was
        // deployed before the change.
        steps.add(new JbossasUndeployApplicationStep(oldMappingTarget, oldMappingSource, oldVersionOfModifiedMapping));
    }

}
