/*
 * Base for setters that put one property value on a target configuration item, mostly a deployed
 * built from a deployable. Subclasses implement setProperty and use the shared helpers. The
 * helpers convert a raw value to the target property's kind, reading CI references from the
 * repository by id. They also test emptiness by property kind, apply dictionary entries keyed by
 * the target property's fully qualified name, and set a value while turning a failed set into a
 * warning. The repository is the only state, used just for those reads.
 */
package com.torrotro.deployit.service.deployment.setter;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.*;
import static com.torrotro.deployit.plugin.api.validation.ValidationMessage.warn;

public abstract class AbstractPropertySetter {

    private static final Logger logger = LoggerFactory.getLogger(AbstractPropertySetter.class);

    private RepositoryService repository;

    AbstractPropertySetter(RepositoryService repository) {
        this.repository = repository;
    }

    public abstract void setProperty(final ConfigurationItem currentTarget, final ConfigurationItem previousTarget,
                                     final ConfigurationItem currentSource, final ConfigurationItem previousSource,
                                     final ConsolidatedDictionary dictionary, final PropertyDescriptor targetPropertyDescriptor,
                                     final PropertyDescriptor deployablePropertyDescriptor);

    /**
     * Returns null both when the item is null or lacks the property and when the stored value is
     * null, so callers cannot tell these cases apart.
     */
    Object getValueIfExists(final ConfigurationItem configurationItem, final String name) {
        if (configurationItem != null && configurationItem.hasProperty(name)) {
            return configurationItem.getProperty(name);
        }
        return null;
    }

    /**
     * A null deployable descriptor matches every kind, so the conversion is then chosen by the
     * deployed kind alone.
     */
    private boolean optionalKind(final PropertyDescriptor deployablePropDesc, final PropertyKind kind) {
        return deployablePropDesc == null || deployablePropDesc.getKind() == kind;
    }

    /**
     * The value is cast without a check to a collection of strings; each string is read from the
     * repository as a CI id, keeping order and duplicates.
     */
    private Collection<ConfigurationItem> getCollectionOfCis(final Object valueToSet) {
        final Collection<ConfigurationItem> cis = newArrayList();
        for (String s : (Collection<String>) valueToSet) {
            cis.add(repository.read(s));
        }
        return cis;
    }

    private Collection<String> splitValue(final Object valueToSet) {
        // Splitting is only defined on text, so any other value fails here instead of being turned
        // to a string blindly.
        Checks.checkArgument(valueToSet instanceof String || valueToSet instanceof StringValue,
                "Should be String or StringValue to split.");
        // Pieces are trimmed and empty pieces are dropped: "a,,b," gives [a, b], and "a, b" gives
        // "a" and "b".
        Splitter splitter = Splitter.on(",").omitEmptyStrings().trimResults();
        return newArrayList(splitter.split(valueToSet.toString()));
    }

    /**
     * The rules are tried from top to bottom and the first match wins; deployedPropDesc must not
     * be null. Example: the deployable STRING "a, b" with a deployed SET_OF_CI skips the
     * collection rule, is split into "a" and "b", both are read, and a hash set is returned. A
     * collection whose deployable kind is SET_OF_STRING is caught by the earlier rule and read
     * item by item.
     */
    Object convertIfNeeded(final Object valueToSet, final PropertyDescriptor deployablePropDesc, final PropertyDescriptor deployedPropDesc) {
        if (valueToSet == null)
            return null;
        if (optionalKind(deployablePropDesc, STRING) && deployedPropDesc.getKind() == CI) {
            return repository.read(valueToSet.toString());
        }

        if (optionalKind(deployablePropDesc, SET_OF_STRING) && deployedPropDesc.getKind() == SET_OF_CI
                && valueToSet instanceof Collection) {
            return newHashSet(getCollectionOfCis(valueToSet));
        }

        if (optionalKind(deployablePropDesc, STRING) && deployedPropDesc.getKind() == SET_OF_CI) {
            return newHashSet(getCollectionOfCis(splitValue(valueToSet)));
        }

        if (optionalKind(deployablePropDesc, LIST_OF_STRING) && deployedPropDesc.getKind() == LIST_OF_CI
                && valueToSet instanceof Collection) {
            return Lists.newArrayList(getCollectionOfCis(valueToSet));
        }

        if (optionalKind(deployablePropDesc, STRING) && deployedPropDesc.getKind() == LIST_OF_CI) {
            return Lists.newArrayList(getCollectionOfCis(splitValue(valueToSet)));
        }

        // A STRING target always receives the string form, including an encrypted value; the
        // warning is only logged and does not stop the write.
        if (deployedPropDesc.getKind() == STRING) {
            if (valueToSet instanceof EncryptedStringValue && !deployedPropDesc.isPassword()) {
                logger.warn("Going to write a Encrypted value as plaintext in \"{}\", as it is not a password field.", deployedPropDesc);
            }

            return valueToSet.toString();
        }

        // For any other target kind a StringValue is unwrapped to a plain string; other values
        // pass through unchanged.
        if (valueToSet instanceof StringValue) {
            return valueToSet.toString();
        }

        return valueToSet;
    }

    /**
     * Null is always empty. Scalar kinds are empty when their string form is empty, collection
     * kinds and maps when they hold nothing; a value of the wrong class for a collection kind
     * throws ClassCastException, and any other kind throws IllegalStateException.
     */
    boolean isNullOrEmpty(final Object value, final PropertyDescriptor pd) {
        if (value == null) {
            return true;
        }

        switch (pd.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case STRING:
            case ENUM:
            case DATE:
            case CI:
                return Strings.isNullOrEmpty(value.toString());
            case SET_OF_STRING:
            case SET_OF_CI:
            case LIST_OF_STRING:
            case LIST_OF_CI:
                return ((Collection) value).isEmpty();
            case MAP_STRING_STRING:
                return ((Map) value).isEmpty();
            default:
                throw new IllegalStateException("Unsupported property kind: " + pd.getKind() + " for property: " + pd.getFqn());
        }
    }

    void setDeployedFromDictionary(final ConfigurationItem deployed, final ConsolidatedDictionary dictionary,
                                   final PropertyDescriptor deployedPropDesc, final PropertyDescriptor deployablePropDesc) {
        // The target is only touched when the dictionary has an entry for the deployed property's
        // fully qualified name; otherwise its current value stays.
        if (dictionary.containsKey(deployedPropDesc.getFqn())) {
            Object value = dictionary.get(deployedPropDesc.getFqn());
            value = convertIfNeeded(value, deployablePropDesc, deployedPropDesc);
            deployedPropDesc.set(deployed, value);
        }
    }

    /**
     * A RuntimeException from the set is caught and logged, and a warning is added to the item, so
     * one bad value does not stop the caller.
     */
    void setSilently(final ConfigurationItem ci, final PropertyDescriptor pd, final Object value) {
        try {
            pd.set(ci, value);
        } catch (final RuntimeException exc) {
            logger.error("Could not convert (resolved) value to correct type for property {} of {}. Error message was: {}",
                    pd, ci, exc.getMessage());
            ci.get$validationMessages().add(warn(ci.getId(), pd.getName(), "Could not correctly convert resolved value, property empty"));
        }
    }
}
