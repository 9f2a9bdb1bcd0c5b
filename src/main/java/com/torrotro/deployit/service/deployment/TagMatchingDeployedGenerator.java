/*
 * A chain step that calls the next generator only when TagMatcher accepts the deployable for the
 * container; otherwise it returns an empty GeneratedDeployeds, so later steps never see that pair.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;

/** Generates nothing for a deployable whose tags don't match the container's. */
public class TagMatchingDeployedGenerator extends AbstractChainGenerator {
    private final TagMatcher tagMatcher = new TagMatcher();

    public TagMatchingDeployedGenerator(DeployedGenerator nextGenerator) {
        super(nextGenerator);
    }

    @Override
    public GeneratedDeployeds generateDeployed(DeploymentContext deploymentContext, Deployable deployable, Container container) {
        return tagMatcher.areMatching(deployable, container) ? nextGenerator.generateDeployed(deploymentContext, deployable, container) : new GeneratedDeployeds();
    }
}
