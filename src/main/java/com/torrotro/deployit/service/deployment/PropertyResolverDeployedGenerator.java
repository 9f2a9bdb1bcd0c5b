/*
 * Wraps the next generator and, once it has built its deployeds, fills each one's properties. The
 * setter uses the deployable, the container's dictionary and the deployed currently on that
 * container for this deployable.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;

/** Fills the generated deployeds' properties from their deployable, the dictionary and the deployed they replace. */
public class PropertyResolverDeployedGenerator extends AbstractChainGenerator {
    public PropertyResolverDeployedGenerator(DeployedGenerator nextGenerator) {
        super(nextGenerator);
    }

    @Override
    public GeneratedDeployeds generateDeployed(DeploymentContext deploymentContext, Deployable deployable, Container container) {
        // Calls the next generator first, so the deployeds exist, with deployable and container
        // set, before their properties are filled.
        GeneratedDeployeds generated = nextGenerator.generateDeployed(deploymentContext, deployable, container);
        DeployedPropertySetter setter = deploymentContext.getBeanSupplier().getBean(DeployedPropertySetter.class);
        // Holds the deployed being replaced on an upgrade, or null on a first deployment. The same
        // one applies to every deployed generated for this pair.
        Deployed<?, ?> previous = deploymentContext.getExistingDeployedSupplier().getExistingDeployedWithContainer(deployable, container).orElse(null);
        for (Deployed<?, ?> deployed : generated.getDeployeds()) {
            setter.setProperties(deployed, previous, deploymentContext.dictionaryFilteredByContainer(container));
        }
        return generated;
    }
}
