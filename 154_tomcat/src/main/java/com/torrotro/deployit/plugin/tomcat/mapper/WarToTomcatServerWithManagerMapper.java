/*
 * Produces HTTP-based deploy and undeploy steps for WAR mappings on Tomcat servers that report the
 * manager application available. It is the counterpart of WarToTomcatServerMapper, with the
 * inverted isManagerAppAvailable guard, so a given server state gets steps from only one of the
 * two. Each hook appends at most one step to the list it receives. The appBase check is absent
 * here.
 */
package com.torrotro.deployit.plugin.tomcat.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.ci.artifact.mapping.WarMapping;
import com.torrotro.deployit.mapper.StepGeneratingMapper;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatServer;
import com.torrotro.deployit.plugin.tomcat.step.TomcatHttpBasedDeployApplicationStep;
import com.torrotro.deployit.plugin.tomcat.step.TomcatHttpBasedUnDeployApplicationStep;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WarToTomcatServerWithManagerMapper extends StepGeneratingMapper<War, WarMapping, TomcatServer> {

    public WarToTomcatServerWithManagerMapper(Change<Deployment> deploymentChange) {
        super(deploymentChange);
    }

    protected void generateAdditionStepsForAddedMapping(final War newSource, final WarMapping newMapping,
                                                        final TomcatServer newTarget,
                                                        final List<Step> steps) {
        // Servers without the manager application add nothing here, leaving the step list
        // unchanged.
        if (newTarget.isManagerAppAvailable()) {
            // A null, empty or whitespace-only context root picks the two-argument step
            // constructor; any other value is passed to the step unchanged.
            if (!StringUtils.isBlank(newMapping.getContextRoot())) {
                steps.add(new TomcatHttpBasedDeployApplicationStep(newTarget, newSource, newMapping.getContextRoot()));
            } else {
                steps.add(new TomcatHttpBasedDeployApplicationStep(newTarget, newSource));
            }
        }
    }

    protected void generateDeletionStepsForDeletedMapping(final War oldSource, final WarMapping oldMapping,
                                                          final TomcatServer oldTarget,
                                                          final List<Step> steps) {
        // Deletion uses the same manager guard as addition, so a mapping undeployed here must
        // report manager availability when it is removed.
        if (oldTarget.isManagerAppAvailable()) {
            if (!StringUtils.isBlank(oldMapping.getContextRoot())) {
                steps.add(new TomcatHttpBasedUnDeployApplicationStep(oldTarget, oldSource, oldMapping.getContextRoot()));
            } else {
                steps.add(new TomcatHttpBasedUnDeployApplicationStep(oldTarget, oldSource));
            }
        }
    }
}
