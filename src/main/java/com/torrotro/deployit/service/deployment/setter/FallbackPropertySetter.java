/*
 * Alternative setter that keeps the previous deployed value unless the previous deployable gives a
 * reason to take the current one. The current source value is taken when the previous source had
 * placeholders, when it was absent and the current one exists, or when its converted form equals
 * the previous target value as text. An empty chosen value falls back to the dictionary entry for
 * the target's fully qualified name. A failed resolution, missing placeholders when a previous
 * target value exists, or an encrypted value for a non-password field all restore the previous
 * target value.
 */
package com.torrotro.deployit.service.deployment.setter;

import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.DictionaryValueException;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FallbackPropertySetter extends AbstractPropertySetter {

    private static final Logger logger = LoggerFactory.getLogger(FallbackPropertySetter.class);

    @Autowired
    public FallbackPropertySetter(final RepositoryService repository) {
        super(repository);
    }

    /**
     * The exception is thrown so the catch in setProperty restores the previous target value
     * instead of writing the encrypted one.
     */
    private void checkWhetherValueIsSecureAndPropertyIsPassword(final Object value, final PropertyDescriptor deployedDesc, final Object deployablePropertyValue)
            throws DictionaryValueException {
        if (value instanceof EncryptedStringValue && !deployedDesc.isPassword()) {
            logger.warn("The deployable value [{}] resolved to an encrypted value, but property [{}] is not a password field.",
                    deployablePropertyValue, deployedDesc.getFqn());
            throw new DictionaryValueException("The deployable value [%s] resolved to an encrypted value, but property [%s] is not a password field.",
                    deployablePropertyValue, deployedDesc.getFqn());
        }
    }

    @Override
    public void setProperty(final ConfigurationItem currentTarget, final ConfigurationItem previousTarget,
                            final ConfigurationItem currentSource, final ConfigurationItem previousSource,
                            final ConsolidatedDictionary dictionary, final PropertyDescriptor targetPropertyDescriptor,
                            final PropertyDescriptor sourcePropertyDescriptor) {
        String targetPropertyName = targetPropertyDescriptor.getName();
        String sourcePropertyName = (sourcePropertyDescriptor != null) ? sourcePropertyDescriptor.getName() : null;
        // Each lookup gives null when its item is null, so a first deployment has no previous
        // values.
        Object previousTargetValue = getValueIfExists(previousTarget, targetPropertyName);
        Object previousSourceValue = getValueIfExists(previousSource, sourcePropertyName);
        Object currentSourceValue = getValueIfExists(currentSource, sourcePropertyName);

        // By default the previous target value is kept, read with the target descriptor.
        Object valueToSet = previousTargetValue;
        PropertyDescriptor valueToSetPropDesc = targetPropertyDescriptor;

        // Placeholders in the previous source mean the previous target was derived from it, so the
        // current source is resolved afresh.
        if (previousSourceValue != null && MustachePlaceholderScanner.hasPlaceholders(previousSourceValue, sourcePropertyDescriptor)) {
            valueToSet = currentSourceValue;
            valueToSetPropDesc = sourcePropertyDescriptor;
        } else if (previousSourceValue == null && currentSourceValue != null) {
            valueToSet = currentSourceValue;
            valueToSetPropDesc = sourcePropertyDescriptor;
        } else if (previousSourceValue != null) {
            // This descriptor is looked up by the source property name on the previous source's
            // type.
            PropertyDescriptor previousSourcePropDesc = previousSource.getType().getDescriptor().getPropertyDescriptor(sourcePropertyName);
            // Example: previous source "8080" converts to "8080"; if the previous target also
            // reads "8080" the current source value is taken, but if it reads "9090" that value is
            // kept.
            Object resolvedPreviousSourceValue = convertIfNeeded(previousSourceValue, previousSourcePropDesc, targetPropertyDescriptor);
            if (previousTargetValue != null && resolvedPreviousSourceValue.toString().equals(previousTargetValue.toString())) {
                valueToSet = currentSourceValue;
                valueToSetPropDesc = sourcePropertyDescriptor;
            }
        }

        // Emptiness is judged with the descriptor of the chosen value, so a kept previous value is
        // tested as the target kind and a source value as the source kind.
        if (isNullOrEmpty(valueToSet, valueToSetPropDesc)) {
            setDeployedFromDictionary(currentTarget, dictionary, targetPropertyDescriptor, sourcePropertyDescriptor);
            return;
        }

        try {
            Set<String> missingPlaceholdersAggregator = new HashSet<>();
            Object deployedPropertyValue = dictionary.resolve(valueToSet, valueToSetPropDesc, missingPlaceholdersAggregator);
            // Missing placeholders only fail when a previous target value exists to fall back on;
            // with none, the partly resolved value is still set.
            if (!missingPlaceholdersAggregator.isEmpty() && previousTargetValue != null) {
                throw new DictionaryValueException("Placeholder values could not be replaced in %s", missingPlaceholdersAggregator);
            }
            checkWhetherValueIsSecureAndPropertyIsPassword(deployedPropertyValue, targetPropertyDescriptor, valueToSet);
            setSilently(currentTarget, targetPropertyDescriptor, convertIfNeeded(deployedPropertyValue, valueToSetPropDesc, targetPropertyDescriptor));
        } catch (DictionaryValueException e) {
            // The previous target value is restored through setSilently, so it may be null and a
            // conversion failure only adds a warning.
            setSilently(currentTarget, targetPropertyDescriptor, previousTargetValue);
            logger.info("Could not resolve dictionary keys for property " + sourcePropertyDescriptor + " on " + currentTarget + ".");
            logger.trace("Exception was", e);
        }
    }

}
