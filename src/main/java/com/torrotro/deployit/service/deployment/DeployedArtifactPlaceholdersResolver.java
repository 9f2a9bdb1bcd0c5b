/*
 * Works out the placeholder values of a deployed from the placeholder names of its deployable. The
 * public method reads the name set from the deployable and, if there is one, the previous
 * deployed's name-to-value map. It then overwrites the deployed's placeholders property with a new
 * map built by the private method. For each name, the dictionary's value wins, then the previous
 * deployed's value, then the empty string.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.collect.Maps;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class DeployedArtifactPlaceholdersResolver {

    public static final String PLACEHOLDERS_FIELD = "placeholders";

    public void resolvePlaceholders(Deployed<?, ?> deployed, Deployed<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {
        if (!deployed.hasProperty(PLACEHOLDERS_FIELD)) {
            return;
        }

        Set<String> placeholders = (Set<String>) ((Deployable) deployed.getDeployable()).getProperty(PLACEHOLDERS_FIELD);
        // An empty default lets a first deployment, where the existing deployed is null, resolve
        // names with no earlier values.
        Map<String, String> existingDeployedPlaceholders = Maps.newHashMap();

        if (existingDeployed != null && existingDeployed.hasProperty(PLACEHOLDERS_FIELD)) {
            existingDeployedPlaceholders = (Map<String, String>) existingDeployed.getProperty(PLACEHOLDERS_FIELD);
        }

        deployed.setProperty(PLACEHOLDERS_FIELD, resolvePlaceholders(existingDeployedPlaceholders, placeholders, dictionary));
    }


    private Map<String, String> resolvePlaceholders(Map<String, String> existingPlaceholders, Set<String> deployablePlaceholders, ConsolidatedDictionary dictionary) {
        MapStringStringView newDeployedPlaceholders = new MapStringStringView();

        MapStringStringView existingDeployedPlaceholders = MapStringStringView.from(existingPlaceholders);

        for (String deployablePlaceholder : deployablePlaceholders) {
            StringValue placeholderValue = dictionary.resolveScannedPlaceholder(deployablePlaceholder);

            // For example, with no dictionary entry for "port", an earlier value of 8080 is kept,
            // while a brand-new name gets "".
            if (placeholderValue == null) {
                if (existingDeployedPlaceholders.containsKey(deployablePlaceholder)) {
                    placeholderValue = existingDeployedPlaceholders.getWrappedValue(deployablePlaceholder);
                } else {
                    placeholderValue = new StringValue("");
                }
            }

            // Keys are just the deployable's names, so names found only in the earlier map are
            // dropped.
            newDeployedPlaceholders.put(deployablePlaceholder, placeholderValue);
        }

        return newDeployedPlaceholders;
    }
}
