/*
 * Post-processes the result of the rest of the generator chain: only when the deployed application
 * carries a provisioning id, it rewrites each string property of the generated deployeds that
 * still holds Mustache placeholders. The values come from the context's dictionaries, extended
 * with the application's unresolvedPlaceholders map, narrowed to the target container and
 * consolidated. A property whose placeholders still lack a value keeps its text.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.DictionaryValueException;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

import java.util.Collections;
import java.util.Map;

/**
 * In a provisioning deployment, resolves the placeholders left in the deployeds' text properties with the values the
 * user gave for the provisioning (the application's unresolved placeholders); those still without a value stay.
 */
public class ProvisioningPlaceholderPropertyResolverDeployedGenerator extends AbstractChainGenerator {
    public ProvisioningPlaceholderPropertyResolverDeployedGenerator(DeployedGenerator nextGenerator) {
        super(nextGenerator);
    }

    @Override
    public GeneratedDeployeds generateDeployed(DeploymentContext deploymentContext, Deployable deployable, Container container) {
        // The next generator runs first, so this step only edits its output; with no application
        // or no provisioning id that output is returned unchanged.
        GeneratedDeployeds generated = nextGenerator.generateDeployed(deploymentContext, deployable, container);
        DeployedApplication application = deploymentContext.getDeployedApplication();
        if (application == null || Strings.isNullOrEmpty(application.getProvisioningId())) {
            return generated;
        }
        // The property may be absent, and an empty map then leaves the dictionaries as they are.
        // The given entries are merged in before the container filter and consolidation, which
        // happen once for all deployeds of this call.
        Map<String, String> given = application.getProperty("unresolvedPlaceholders");
        ConsolidatedDictionary dictionary = deploymentContext.getDictionaries().withAdditionalEntries(given == null ? Collections.emptyMap() : given)
                .filterBy(container).consolidate();
        for (Deployed<?, ?> deployed : generated.getDeployeds()) {
            for (PropertyDescriptor pd : deployed.getType().getDescriptor().getPropertyDescriptors()) {
                Object value = pd.get(deployed);
                // Only STRING properties whose text the scanner finds at least one {{...}} name in
                // are resolved, so plain texts never reach the dictionary.
                if (pd.getKind() == PropertyKind.STRING && value instanceof String && MustachePlaceholderScanner.hasPlaceholders((String) value)) {
                    try {
                        pd.set(deployed, dictionary.resolve(value, pd).toString());
                    } catch (DictionaryValueException e) {
                        // resolved when the provisioning knows the value
                    }
                }
            }
        }
        return generated;
    }
}
