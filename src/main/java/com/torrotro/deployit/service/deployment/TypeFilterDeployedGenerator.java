/*
 * A chain step that returns an empty GeneratedDeployeds when the context's type supplier finds no
 * deployed type for the deployable and container; only when a type is found does the next
 * generator run.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;

/** Generates nothing for a deployable that no deployed type links to the container. */
public class TypeFilterDeployedGenerator extends AbstractChainGenerator {
    public TypeFilterDeployedGenerator(DeployedGenerator nextGenerator) {
        super(nextGenerator);
    }

    @Override
    public GeneratedDeployeds generateDeployed(DeploymentContext deploymentContext, Deployable deployable, Container container) {
        return deploymentContext.getTypeSupplier().getType(deployable, container) == null ? new GeneratedDeployeds()
                : nextGenerator.generateDeployed(deploymentContext, deployable, container);
    }
}
