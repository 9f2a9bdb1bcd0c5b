/*
 * Decides one deployed property's value from the current deployable, the dictionary and the
 * previous deployment. A non-empty source value is resolved through the dictionary and converted
 * to the target's kind. When the source is absent or empty, precedence runs: dictionary entry for
 * the target's fully qualified name, then a non-empty default already on the target, then the
 * previous target's value, copied only when the previous source is empty too. Unresolved
 * placeholders and encrypted values landing in non-password fields become warnings on the target
 * instead of exceptions.
 */
package com.torrotro.deployit.service.deployment.setter;

import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.DictionaryValueException;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.plugin.api.validation.ValidationMessage.warn;

@Component
public class DefaultPropertySetter extends AbstractPropertySetter {

    private static final Logger logger = LoggerFactory.getLogger(DefaultPropertySetter.class);

    @Autowired
    public DefaultPropertySetter(final RepositoryService repository) {
        super(repository);
    }

    /**
     * True when the item is null, lacks the property, or holds a value that is empty for the
     * item's own descriptor of that name.
     */
    private boolean isPropertyValueEmptyOrNull(final ConfigurationItem ci, final String propertyName) {
        if (ci != null && ci.hasProperty(propertyName)) {
            Object value = ci.getProperty(propertyName);
            PropertyDescriptor propertyDescriptor = ci.getType().getDescriptor().getPropertyDescriptor(propertyName);
            return isNullOrEmpty(value, propertyDescriptor);
        }
        return true;
    }

    /**
     * The message text is placed inside the warning; the error is logged as well.
     */
    private void setValidationMessages(final ConfigurationItem target, final PropertyDescriptor targetPropertyDescriptor,
                                       final String propertyName, final String message) {
        logger.error("Could not resolve dictionary keys for property " + targetPropertyDescriptor + " on " + target + ".");
        target.get$validationMessages().add(warn(
                target.getId(), propertyName, String.format("Could not resolve the property value(s) %s using the dictionary", message)
        ));
    }

    private void resolveSourceValueFromDictionary(final ConfigurationItem target, final Object sourceValue, final ConsolidatedDictionary dictionary,
                                                  final PropertyDescriptor sourcePropertyDescriptor, final PropertyDescriptor targetPropertyDescriptor) {
        String propertyName = targetPropertyDescriptor.getName();
        try {
            Set<String> missingPlaceholdersAggregator = new HashSet<>();
            // Names of placeholders the dictionary could not fill are gathered in the set instead
            // of failing the call.
            Object targetValue = dictionary.resolve(sourceValue, sourcePropertyDescriptor, missingPlaceholdersAggregator);

            // The property is then left as it was, not set, and only the warning is added.
            if (targetValue instanceof EncryptedStringValue && !targetPropertyDescriptor.isPassword()) {
                logger.warn("The source value [{}] resolved to an encrypted value, but property [{}] is not a password field.",
                        sourceValue, targetPropertyDescriptor.getFqn());
                ValidationMessage validationMessage = warn(target.getId(), propertyName, "The deployable value resolved to an encrypted value, but this field is not a password");
                target.get$validationMessages().add(validationMessage);
                return;
            }
            // The value is set even when some placeholders stayed unresolved; the warning below
            // then records which ones.
            setSilently(target, targetPropertyDescriptor, convertIfNeeded(targetValue, sourcePropertyDescriptor, targetPropertyDescriptor));
            if (!missingPlaceholdersAggregator.isEmpty()) {
                setValidationMessages(target, targetPropertyDescriptor, propertyName,
                        missingPlaceholdersAggregator.stream().collect(Collectors.joining("}}\", \"{{", "\"{{", "}}\"")));
            }
        } catch (DictionaryValueException e) {
            // The whole source value is quoted in the message; a null source value yields null,
            // which the format prints as "null".
            setValidationMessages(target, targetPropertyDescriptor, propertyName, Optional.ofNullable(sourceValue).map(s -> String.format("\"%s\"", s)).orElse(null));
        }
    }

    private void resolveFromSource(final ConfigurationItem source, final ConfigurationItem target, final PropertyDescriptor sourcePropertyDescriptor, final PropertyDescriptor targetPropertyDescriptor, final ConsolidatedDictionary dictionary) {
        logger.trace("Resolving property {} from source {} with type {}", targetPropertyDescriptor.getFqn(), source.getId(), source.getType());
        Object deployableValue = sourcePropertyDescriptor.get(source);

        // Emptiness is checked again here with the source descriptor, since the check in
        // setProperty looks the property up by the target name on the source's own type.
        if (isNullOrEmpty(deployableValue, sourcePropertyDescriptor)) {
            logger.trace("Checking whether {} occurs in dictionary", targetPropertyDescriptor.getFqn());
            setDeployedFromDictionary(target, dictionary, targetPropertyDescriptor, sourcePropertyDescriptor);
            return;
        }
        resolveSourceValueFromDictionary(target, deployableValue, dictionary, sourcePropertyDescriptor, targetPropertyDescriptor);
    }

    /**
     * Reads the entry without checking for the key, so callers must check containsKey first;
     * unlike setSilently, a failed set propagates.
     */
    private void resolveFromDictionary(final ConfigurationItem currentDeployed, final ConsolidatedDictionary dictionary,
                                       final PropertyDescriptor deployedPropDesc, final PropertyDescriptor deployablePropDesc) {
        Object value = dictionary.get(deployedPropDesc.getFqn());
        value = convertIfNeeded(value, deployablePropDesc, deployedPropDesc);
        deployedPropDesc.set(currentDeployed, value);
    }

    private boolean isPropertyOnPreviousAndCurrentDeployableEmptyOrNull(final ConfigurationItem currentDeployable, final ConfigurationItem previousDeployable, final String propertyName) {
        return isPropertyValueEmptyOrNull(currentDeployable, propertyName) && isPropertyValueEmptyOrNull(previousDeployable, propertyName);
    }

    /**
     * Copies even a null or absent value, so a null previous target clears the property on the
     * current target.
     */
    private void copyFromPreviousDeployed(final ConfigurationItem currentDeployed, final ConfigurationItem previousDeployed, final String propertyName) {
        Object propertyValue = getValueIfExists(previousDeployed, propertyName);
        currentDeployed.setProperty(propertyName, propertyValue);
    }

    @Override
    public void setProperty(final ConfigurationItem currentTarget, final ConfigurationItem previousTarget,
                            final ConfigurationItem currentSource, final ConfigurationItem previousSource,
                            final ConsolidatedDictionary dictionary, final PropertyDescriptor targetPropertyDescriptor,
                            final PropertyDescriptor sourcePropertyDescriptor) {
        String propertyName = targetPropertyDescriptor.getName();
        // A null source descriptor means the target property has no counterpart on the deployable,
        // which is treated like an empty source value.
        if (sourcePropertyDescriptor == null || isPropertyValueEmptyOrNull(currentSource, propertyName)) {
            if (dictionary.containsKey(targetPropertyDescriptor.getFqn())) {
                logger.trace("Resolving {} from dictionary as dictionary contains a type default for the property of the currentTarget", propertyName);
                // A dictionary entry wins over any default already on the target and over the
                // previous target's value.
                resolveFromDictionary(currentTarget, dictionary, targetPropertyDescriptor, sourcePropertyDescriptor);
            } else if (!isPropertyValueEmptyOrNull(currentTarget, propertyName)) {
                // it has been set and is not null. Do nothing, type system default value will be used.
                logger.trace("Using type system default as currentTarget '{}' has non-empty default value", propertyName);
            } else if (sourcePropertyDescriptor == null || isPropertyOnPreviousAndCurrentDeployableEmptyOrNull(currentSource, previousSource, propertyName)) {
                // No source value on either deployable: keep the previous target value
                logger.trace("Copy previousTarget '{}' value to current currentTarget value", propertyName);
                copyFromPreviousDeployed(currentTarget, previousTarget, propertyName);
            } else {
                logger.trace("Leave currentTarget '{}' empty", propertyName);
            }
        } else {
            logger.trace("Resolving '{}' value from currentSource and setting the value on the current currentTarget", propertyName);
            resolveFromSource(currentSource, currentTarget, sourcePropertyDescriptor, targetPropertyDescriptor, dictionary);
        }
    }
}
