/*
 * Turns added and removed mappings of a WAR onto a Tomcat server into deploy and undeploy steps,
 * but only for servers that report no manager application. Both hooks append to the step list they
 * are given, and each adds at most one step per call. WarToTomcatServerWithManagerMapper uses the
 * opposite guard, so for a given server state at most one of the two mappers adds a step.
 */
package com.torrotro.deployit.plugin.tomcat.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.ci.artifact.mapping.WarMapping;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatServer;
import com.torrotro.deployit.plugin.tomcat.step.TomcatDeployApplicationStep;
import com.torrotro.deployit.plugin.tomcat.step.TomcatUnDeployApplicationStep;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WarToTomcatServerMapper extends StepGeneratingMapper<War, WarMapping, TomcatServer> {

    public WarToTomcatServerMapper(Change<Deployment> deploymentChange) {
        super(deploymentChange);
    }

    protected void generateAdditionStepsForAddedMapping(final War newSource, final WarMapping newMapping,
                                                        final TomcatServer newTarget,
                                                        final List<Step> steps) {
        // Servers that report the manager application get nothing from this mapper, so the step
        // list is left unchanged for them.
        if (!newTarget.isManagerAppAvailable()) {
            // A non-blank context root needs a non-blank appBase. For example, context root
            // "/shop" with a blank appBase throws ResolutionException before any step is added,
            // while a blank context root passes whatever appBase holds.
            if (!StringUtils.isBlank(newMapping.getContextRoot())
                    && StringUtils.isBlank(newTarget.getAppBase())) {
                throw new ResolutionException("Server " + newTarget.getLabel() + " appBase must be specified when context path is specified");
            }
            // StringUtils.isBlank treats null, empty and whitespace-only the same way, so any of
            // these selects the constructor without a context root.
            if (!StringUtils.isBlank(newMapping.getContextRoot())) {
                steps.add(new TomcatDeployApplicationStep(newTarget, newSource, newMapping.getContextRoot()));
            } else {
                steps.add(new TomcatDeployApplicationStep(newTarget, newSource));
            }
        }
    }

    protected void generateDeletionStepsForDeletedMapping(final War oldSource, final WarMapping oldMapping,
                                                          final TomcatServer oldTarget,
                                                          final List<Step> steps) {
        // Undeployment does no appBase check, so a mapping with a context root can still produce
        // an undeploy step when appBase is blank.
        if (!oldTarget.isManagerAppAvailable()) {
            if (!StringUtils.isBlank(oldMapping.getContextRoot())) {
                steps.add(new TomcatUnDeployApplicationStep(oldTarget, oldSource, oldMapping.getContextRoot()));
            } else {
                steps.add(new TomcatUnDeployApplicationStep(oldTarget, oldSource));
            }
        }
    }
}
