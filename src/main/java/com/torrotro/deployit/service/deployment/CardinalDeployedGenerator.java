/*
 * When the deployed application has a non-empty provisioning id, this expands one provisionable
 * deployable into several numbered deployeds; otherwise it hands the request unchanged to the next
 * generator in the chain. The count comes from resolving the deployable's cardinality through the
 * dictionary filtered by the container. Each copy is built by one call to the next generator.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Function;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.udm.BaseProvisionable;
import com.torrotro.deployit.plugin.api.udm.BaseProvisioned;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.service.replacement.DictionaryValueException;

import java.util.stream.IntStream;

public class CardinalDeployedGenerator extends AbstractChainGenerator {

    public CardinalDeployedGenerator(DeployedGenerator nextGenerator) {
        super(nextGenerator);
    }

    @Override
    public GeneratedDeployeds generateDeployed(DeploymentContext deploymentContext, Deployable deployable, Container container) {
        if (isProvisioning(deploymentContext.getDeployedApplication())) {
            return provisioned(deploymentContext, deployable, container);
        } else {
            return nextGenerator.generateDeployed(deploymentContext, deployable, container);
        }
    }

    private GeneratedDeployeds provisioned(DeploymentContext deploymentContext, Deployable deployable, Container container) {
        GeneratedDeployeds generatedDeployeds = new GeneratedDeployeds();

        // In provisioning mode the deployable must be a BaseProvisionable, or this cast throws.
        int cardinality = resolveCardinality(deploymentContext, (BaseProvisionable) deployable, container);

        // Ordinal 1 keeps the plain id, and later ordinals get a suffix: id "web" with ordinal 3
        // becomes "web-3".
        Function<BaseProvisioned, String> id = baseProvisioned -> (baseProvisioned.getOrdinal() > 1) ? baseProvisioned.getId() + "-" + baseProvisioned.getOrdinal() : baseProvisioned.getId();
        // Ordinals run from 1 to cardinality inclusive, so a cardinality of zero or below gives an
        // empty result.
        IntStream.range(1, cardinality + 1).forEach(ordinal -> {
            // Only the first deployed from each call is kept, and an empty list from the next
            // generator throws here.
            Deployed<Deployable, Container> deployed = nextGenerator.generateDeployed(deploymentContext, deployable, container).getDeployeds().get(0);
            BaseProvisioned provisioned = (BaseProvisioned) deployed;
            // The ordinal must be set before the id, because the id function reads it.
            provisioned.setOrdinal(ordinal);
            provisioned.setId(id.apply(provisioned));
            generatedDeployeds.addDeployed(deployed);
        });

        return generatedDeployeds;
    }

    private boolean isProvisioning(DeployedApplication deployedApplication) {
        return deployedApplication.getProvisioningId() != null && !deployedApplication.getProvisioningId().isEmpty();
    }

    private int resolveCardinality(DeploymentContext deploymentContext, BaseProvisionable provisionable, Container container) {
        try {
            Object o = deploymentContext.dictionaryFilteredByContainer(container)
                    .resolve(provisionable.getCardinality(), provisionable.getType().getDescriptor().getPropertyDescriptor("cardinality"));

            // A non-numeric value makes parseInt throw NumberFormatException, which the catch
            // below does not wrap.
            return Integer.parseInt(((StringValue) o).toPublicFacingValue());
        } catch (DictionaryValueException e) {
            throw new DeployedApplicationFactory.IncorrectDeployedException(e, "Couldn't resolve cardinality property from [%s]", provisionable.getName());
        }
    }

}
