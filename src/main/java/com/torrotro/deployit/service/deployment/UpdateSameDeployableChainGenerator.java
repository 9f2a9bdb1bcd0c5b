/*
 * Generates deployeds only where a deployed already exists for the same deployable and container
 * in the context; otherwise it returns an empty result and the next generator is not called. If
 * the existing deployed's deployable has the same type and the tags of the deployable and
 * container match, the call passes through unchanged. If not, the next generator runs with the
 * previous deployable instead of the current one. Every deployed it returns then gets a "source"
 * validation message saying the deployable is missing from the package.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateSameDeployableChainGenerator extends AbstractChainGenerator {
    private final static Logger LOG = LoggerFactory.getLogger(UpdateSameDeployableChainGenerator.class);

    public UpdateSameDeployableChainGenerator(DeployedGenerator processor) {
        super(processor);
    }

    @Override
    public GeneratedDeployeds generateDeployed(DeploymentContext deploymentContext, Deployable deployable, Container container) {
        final TagMatcher tagMatcher = new TagMatcher();
        final Optional<Deployed> optionalDeployed = deploymentContext.getExistingDeployedSupplier().getExistingDeployedWithContainer(deployable, container);

        if (optionalDeployed.isPresent()) {
            final Deployed previousDeployed = optionalDeployed.get();
            // The type is compared with the deployable of the existing deployed, while the tag
            // check uses the current deployable and the container; both must hold to pass through.
            if (deployable.getType().equals(previousDeployed.getDeployable().getType()) && tagMatcher.areMatching(deployable, container)) {
                return nextGenerator.generateDeployed(deploymentContext, deployable, container);
            } else {
                LOG.debug("Deployed for {} is not generated. Reusing previous deployable and adding validation error", deployable.getId());
                // The previous deployable is passed on, so the generated deployeds keep the old
                // source, and the message is keyed by the old deployed's id.
                GeneratedDeployeds generatedDeployeds = nextGenerator.generateDeployed(deploymentContext, previousDeployed.getDeployable(), container);
                generatedDeployeds.getDeployeds().forEach(d -> d.get$validationMessages().add(
                    new ValidationMessage(previousDeployed.getId(), "source", "The deployable for this deployed is missing from the package.")
                ));
                return generatedDeployeds;
            }
        }

        // Reached only when no existing deployed matches this pair, so nothing is generated.
        return new GeneratedDeployeds();
    }
}
