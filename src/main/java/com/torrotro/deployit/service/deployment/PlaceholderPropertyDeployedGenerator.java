package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;

/**
 * Gives the generated deployed artifacts the dictionary's values of their deployable's placeholders (kept from the
 * deployed they replace where the dictionary has none), and a file that is the deployable's content with them filled in.
 */
public class PlaceholderPropertyDeployedGenerator extends AbstractChainGenerator {
    public PlaceholderPropertyDeployedGenerator(DeployedGenerator nextGenerator) {
        super(nextGenerator);
    }

    @Override
    public GeneratedDeployeds generateDeployed(DeploymentContext deploymentContext, Deployable deployable, Container container) {
        GeneratedDeployeds generated = nextGenerator.generateDeployed(deploymentContext, deployable, container);
        DeployedArtifactPlaceholdersResolver resolver = deploymentContext.getBeanSupplier().getBean(DeployedArtifactPlaceholdersResolver.class);
        Deployed<?, ?> previous = deploymentContext.getExistingDeployedSupplier().getExistingDeployedWithContainer(deployable, container).orElse(null);
        for (Deployed<?, ?> deployed : generated.getDeployeds()) {
            resolver.resolvePlaceholders(deployed, previous, deploymentContext.dictionaryFilteredByContainer(container));
            if (deployed instanceof DerivedArtifact) {
                ((DerivedArtifact<?>) deployed).setFile(new DerivedArtifactFile((DerivedArtifact<?>) deployed));
            }
        }
        return generated;
    }
}
