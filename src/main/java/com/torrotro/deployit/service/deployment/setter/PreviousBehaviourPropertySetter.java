/*
 * Copies one property onto the current deployed item during an update, preferring any non-empty
 * value the previous deployed item already held. When that value is empty, it may take the current
 * deployable's value instead, resolve it through the dictionary and set it. If no value is left to
 * resolve, the property is filled from the dictionary alone. A resolution failure is logged, and
 * the property is not set by this path.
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

/**
 * Sets dictionary value <i>only if there is no previous value set</i>, i.e. obeys the previous behavior.
 */
@Component
public class PreviousBehaviourPropertySetter extends AbstractPropertySetter {

    public static final String PREVIOUS_BEHAVIOUR_KEY = "server.mapping.override.deployed.fields.on.update.previous.behaviour";

    private static final Logger logger = LoggerFactory.getLogger(PreviousBehaviourPropertySetter.class);

    @Autowired
    public PreviousBehaviourPropertySetter(RepositoryService repository) {
        super(repository);
    }

    /**
     * Rejects a resolved value that is an EncryptedStringValue when the target property is not a
     * password field, logging a warning and then throwing. Any other value passes, as does an
     * encrypted value bound for a password property.
     */
    private void checkWhetherValueIsSecureAndPropertyIsPassword(Object value, PropertyDescriptor deployedDesc, Object deployablePropertyValue) throws DictionaryValueException {
        if (value instanceof EncryptedStringValue) {
            if (!deployedDesc.isPassword()) {
                logger.warn("The deployable value [{}] resolved to an encrypted value, but property [{}] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
                throw new DictionaryValueException("The deployable value [%s] resolved to an encrypted value, but property [%s] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
            }
        }
    }

    @Override
    public void setProperty(ConfigurationItem currentTarget, ConfigurationItem previousTarget,
                            ConfigurationItem currentSource, ConfigurationItem previousSource,
                            ConsolidatedDictionary dictionary, PropertyDescriptor targetPropertyDescriptor,
                            PropertyDescriptor sourcePropertyDescriptor) {
        String targetPropertyName = targetPropertyDescriptor.getName();
        // With no source descriptor, the source name is null, and the two source lookups below are
        // given that null name.
        String sourcePropertyName = sourcePropertyDescriptor != null ? sourcePropertyDescriptor.getName() : null;

        Object previousTargetValue = getValueIfExists(previousTarget, targetPropertyName);
        Object previousSourceValue = getValueIfExists(previousSource, sourcePropertyName);

        Object currentSourceValue = getValueIfExists(currentSource, sourcePropertyName);

        // Defaults to the previous deployed value and the target descriptor. Only the branch below
        // swaps in the current deployable value and the source descriptor.
        Object valueToSet = previousTargetValue;
        PropertyDescriptor valueToSetPropDesc = targetPropertyDescriptor;


        // A non-empty value already on the previous deployed always wins, even if the deployable
        // changed since then. It is copied as is, with no dictionary resolution.
        if (!isNullOrEmpty(previousTargetValue, targetPropertyDescriptor)) {
            setSilently(currentTarget, targetPropertyDescriptor, previousTargetValue);
            return;
        } else {

            // Example: the old deployed value was empty and the old deployable held a placeholder,
            // so the current deployable's value is taken and resolved again. The same happens when
            // the old deployable had no value and the current one has one. Otherwise valueToSet
            // stays the empty previous target value.
            boolean oldDeployableHadPLaceholder = previousSourceValue != null && MustachePlaceholderScanner.hasPlaceholders(previousSourceValue, sourcePropertyDescriptor);
            boolean oldDeployableValueNotSet = previousSourceValue == null && currentSourceValue != null;

            if (oldDeployableHadPLaceholder || oldDeployableValueNotSet) {
                /**
                 * the old deployable only contained a placeholder,
                 * and current deployed contains not a value yet.
                 */
                valueToSet = currentSourceValue;
                valueToSetPropDesc = sourcePropertyDescriptor;
            }
        }

        // first set from the dictionary
        if (isNullOrEmpty(valueToSet, valueToSetPropDesc)) {
            setDeployedFromDictionary(currentTarget, dictionary, targetPropertyDescriptor, sourcePropertyDescriptor);
        } else {

            try {
                Set<String> missingPlaceholdersAggregator = new HashSet<>();
                // The value is read through the descriptor of the side it came from, which is the
                // source descriptor when the deployable value was chosen.
                Object deployedPropertyValue = dictionary.resolve(valueToSet, valueToSetPropDesc, missingPlaceholdersAggregator);
                // The check uses the target descriptor because that is where the value lands. The
                // unresolved value is passed only for the message.
                checkWhetherValueIsSecureAndPropertyIsPassword(deployedPropertyValue, targetPropertyDescriptor, valueToSet);

                // Both descriptors are passed because the value may come from the source property,
                // whose kind can differ from the target's.
                setSilently(currentTarget, targetPropertyDescriptor, convertIfNeeded(deployedPropertyValue, valueToSetPropDesc, targetPropertyDescriptor));
            } catch (DictionaryValueException e) {
                logger.info("Could not resolve dictionary keys for property {} on {}.", sourcePropertyDescriptor, currentTarget);
                logger.trace("Exception was", e);
            }
        }
    }
}
