/*
 * Fills in the property values of a generated deployed configuration item, including the embedded
 * deployeds it contains. setProperties walks every property descriptor of the deployed's type.
 * Embedded containment properties go to generateEmbeddeds, which builds at most one embedded
 * deployed per embedded deployable and calls setProperties back on each with no existing deployed.
 * Every other property picks a source value from the new deployable, the existing deployed or the
 * dictionary, resolves its placeholders through the ConsolidatedDictionary and converts between
 * string and CI kinds by reading ids from the repository. The injected repository and type
 * calculator are the only state shared between calls.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.DictionaryValueException;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper class to set the properties of a deployed, including the embedded deployeds it contains.
 */
@Component
public class DeployedPropertySetter {
    /**
     * Used only to read configuration items by id when a string value has to become a CI, set of
     * CIs or list of CIs.
     */
    private RepositoryService repository;

    /**
     * Used only by generateEmbeddeds to find the candidate embedded deployed types for an embedded
     * deployable inside this deployed's type.
     */
    private final TypeCalculator calculator;

    @Autowired
    public DeployedPropertySetter(RepositoryService repository, TypeCalculator typeCalculator) {
        this.repository = repository;
        this.calculator = typeCalculator;
    }

    /**
     * Sets properties of the deployed using the dictionary resolver.
     * Assumes that all dictionaries are consolidated in the {@link ConsolidatedDictionary}.
     * The properties are set according to:
     * <p/>
     * <ul>
     * <li>generated embedded deployeds for embedded properties</li>
     * <li>values from the deployable, with their placeholders resolved from the dictionary</li>
     * <li>dictionary values for all properties not set on the deployable/upgrading deployed</li>
     * </ul>
     *
     * @param deployed            the deployed to set the properties on.
     * @param existingDeployed    when upgrading, the existing deployed to upgrade from. If upgrading, the type of the supplied deployed and existingDeployed should be equal.
     * @param dictionary          the consolidated dictionary to resolve placeholders from.
     */
    public void setProperties(EmbeddedDeployedContainer deployed, EmbeddedDeployedContainer existingDeployed, ConsolidatedDictionary dictionary) {
        // Property names come from the new deployed's descriptor and are also read from
        // existingDeployed, so differing types are rejected up front. A null existingDeployed
        // means an initial deployment.
        Checks.checkArgument(existingDeployed == null || deployed.getType().equals(existingDeployed.getType()), "New and existing deployed types should be equal when upgrading (%s)", deployed.getType());
        // The deployable is taken from the deployed's own "deployable" property, so it must
        // already be set. A null here would fail on the next-but-one line.
        final ConfigurationItem deployable = (ConfigurationItem) deployed.getProperty("deployable");
        final Descriptor deployedDesc = deployed.getType().getDescriptor();
        final Descriptor deployableDesc = deployable.getType().getDescriptor();
        for (PropertyDescriptor deployedPropDesc : deployedDesc.getPropertyDescriptors()) {
            String name = deployedPropDesc.getName();
            // These are skipped so they are never overwritten from the deployable or the
            // dictionary.
            if (UDM_FIELDS.contains(name)) {
                continue; // skip other generic UDM fields
            }
            // Embedded properties are always rebuilt from the new deployable; values on the
            // existing deployed are not consulted for them.
            if (isEmbeddedProperty(deployedPropDesc)) {
                generateEmbeddeds(deployed, deployedPropDesc, dictionary);
                continue;
            }
            Object existingDeployedValue = getExistingDeployedValue(existingDeployed, name);
            Object existingDeployableValue = getExistingDeployableValue(existingDeployed, name);
            // Null when the deployable's type lacks this property. deployableValue then stays
            // null, and convertIfNeeded treats a null descriptor as matching any kind.
            PropertyDescriptor deployablePropDesc = deployableDesc.getPropertyDescriptor(name);
            Object deployableValue = null; // default, fall back to dictionary
            if (deployablePropDesc != null) {
                deployableValue = deployablePropDesc.get(deployable);
            }
            // select which value to get the value for the deployed in this priority:
            // if existingDeployable has non-resolved placeholders -> use deployable
            // if existingDeployable is not set and deployable is set -> use deployable
            // if existingDeployed is set and was resolved to existingDeployable -> use deployable
            // otherwise (read: modified or not set) -> use existing deployed
            Object valueToSet = existingDeployedValue;
            PropertyDescriptor valueToSetPropDesc = deployedPropDesc;
            // Example: the old deployable held "{{port}}". The deployed value came from the
            // dictionary, so the new deployable value is taken and resolved again, even if the
            // deployed looks different.
            if (existingDeployableValue != null && hasPlaceholders(existingDeployableValue, deployablePropDesc)) {
                valueToSet = deployableValue;
                valueToSetPropDesc = deployablePropDesc;
            } else if (existingDeployableValue == null && deployableValue != null) {
                valueToSet = deployableValue;
                valueToSetPropDesc = deployablePropDesc;
            } else if (existingDeployableValue != null) {
                // The old deployable's own descriptor is used, since its type may differ from the
                // new deployable's.
                PropertyDescriptor existingDeployablePropDesc = existingDeployed.getDeployable().getType().getDescriptor().getPropertyDescriptor(name);
                Object resolvedExistingDeployableValue = convertIfNeeded(existingDeployableValue, existingDeployablePropDesc, deployedPropDesc);
                // This branch only sees placeholder-free old values, so the comparison is fair.
                // Example: old deployable "8080" and old deployed 8080 give equal strings, meaning
                // the user did not edit the deployed, so the new deployable value wins. Had the
                // deployed been edited to 9090, that edited value is kept.
                if (existingDeployedValue != null && resolvedExistingDeployableValue.toString().equals(existingDeployedValue.toString())) {
                    valueToSet = deployableValue;
                    valueToSetPropDesc = deployablePropDesc;
                }
            }

            // valueToSetPropDesc can only be null when valueToSet is null, and that case returns
            // true before the descriptor is read.
            if (isNullOrEmpty(valueToSet, valueToSetPropDesc)) {
                setDeployedFromDictionary(deployed, dictionary, deployedPropDesc, deployablePropDesc);
                continue;
            }

            Object deployedPropertyValue = null;
            try {
                // Resolution uses the descriptor of the value's source, which may be the
                // deployable's or the deployed's.
                deployedPropertyValue = dictionary.resolve(valueToSet, valueToSetPropDesc);
                // The exception thrown here lands in the catch below. An encrypted value bound for
                // a non-password field therefore falls back to the existing deployed value instead
                // of being stored.
                checkWhetherValueIsSecureAndPropertyIsPassword(deployedPropertyValue, deployedPropDesc, valueToSet);
                deployedPropertyValue = convertIfNeeded(deployedPropertyValue, valueToSetPropDesc, deployedPropDesc);
            } catch (DictionaryValueException e) {
                // On an initial deployment this is null, so the property is set to null.
                deployedPropertyValue = existingDeployedValue;
                logger.info("Could not resolve dictionary keys for property " + deployablePropDesc + " on " + deployed + ".");
                logger.trace("Exception was", e);
            }
            try {
                // A failing set is logged and the loop moves on, so one unconvertible property
                // does not stop the rest from being filled.
                deployedPropDesc.set(deployed, deployedPropertyValue);
            } catch (RuntimeException exc) {
                logger.error("Could not convert (resolved) value to correct type for property " + deployedPropDesc + " of " + deployed + ". Property will be left empty.", exc);
            }
        }
    }

    /**
     * Only string-bearing kinds can contain mustache placeholders. For maps only the values are
     * scanned, not the keys. An unknown kind throws.
     */
    private boolean hasPlaceholders(Object deployableValue, PropertyDescriptor deployablePropDesc) {
        switch (deployablePropDesc.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case ENUM:
            case DATE:
            case CI:
            case SET_OF_CI:
            case LIST_OF_CI:
                break;
            case STRING:
                return MustachePlaceholderScanner.hasPlaceholders((String) deployableValue);
            case SET_OF_STRING:
            case LIST_OF_STRING:
                for (String s : ((Collection<String>) deployableValue)) {
                    if (MustachePlaceholderScanner.hasPlaceholders(s)) {
                        return true;
                    }
                }
                break;
            case MAP_STRING_STRING:
                for (String s : ((Map<String, String>) deployableValue).values()) {
                    if (MustachePlaceholderScanner.hasPlaceholders(s)) {
                        return true;
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unknown property type: " + deployablePropDesc.getKind());
        }
        return false;
    }

    /**
     * Null for an initial deployment, which makes every comparison in setProperties fall through
     * to the deployable or the dictionary.
     */
    private Object getExistingDeployedValue(EmbeddedDeployedContainer existingDeployed, String name) {
        return existingDeployed == null ? null : existingDeployed.getProperty(name);
    }

    private Object getExistingDeployableValue(EmbeddedDeployedContainer existingDeployed, String name) {
        // The hasProperty check matters because the old deployable's type may not declare the
        // property being filled.
        if (existingDeployed == null || !existingDeployed.getDeployable().hasProperty(name)) {
            return null;
        } else {
            return existingDeployed.getDeployable().getProperty(name);
        }
    }

    /**
     * The third parameter appears only in the log and exception messages.
     */
    private void checkWhetherValueIsSecureAndPropertyIsPassword(Object value, PropertyDescriptor deployedDesc, Object deployablePropertyValue) throws DictionaryValueException {
        if (value instanceof EncryptedStringValue && !deployedDesc.isPassword()) {
            logger.warn("The deployable value [{}] resolved to an encrypted value, but property [{}] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
            throw new DictionaryValueException("The deployable value [%s] resolved to an encrypted value, but property [%s] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
        }
    }

    /**
     * Scalar kinds count as empty only when their string form is empty. Example: Boolean false
     * gives "false", which is kept. Collections and maps are empty when they have no elements.
     */
    private boolean isNullOrEmpty(Object value, PropertyDescriptor deployablePropDesc) {
        if (value == null) {
            return true;
        }
        switch (deployablePropDesc.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case ENUM:
            case DATE:
            case CI:
            case STRING:
                return Strings.isNullOrEmpty(value.toString());
            case SET_OF_CI:
            case LIST_OF_CI:
            case SET_OF_STRING:
            case LIST_OF_STRING:
                return ((Collection) value).isEmpty();
            case MAP_STRING_STRING:
                return ((Map) value).isEmpty();
            default:
                throw new IllegalStateException("Unsupported property kind: " + deployablePropDesc.getKind() + " for property: " + deployablePropDesc.getFqn());
        }
    }

    /**
     * With no dictionary entry for the deployed property's fully qualified name, the property is
     * left untouched. Example: entry "a,b" for a SET_OF_CI property whose deployable has no such
     * property is split into two ids, and each is read from the repository.
     */
    private void setDeployedFromDictionary(EmbeddedDeployedContainer deployed, ConsolidatedDictionary dictionary, PropertyDescriptor deployedPropDesc, PropertyDescriptor deployablePropDesc) {
        if (dictionary.containsKey(deployedPropDesc.getFqn())) {
            Object value = dictionary.get(deployedPropDesc.getFqn());
            value = convertIfNeeded(value, deployablePropDesc, deployedPropDesc);
            deployedPropDesc.set(deployed, value);
        }
    }

    /**
     * Branch order matters: the string-to-CI conversions are tried before the generic STRING case.
     * A null descriptor passes every optionalKind test, so the deployed kind alone decides.
     */
    private Object convertIfNeeded(Object valueToSet, PropertyDescriptor deployablePropDesc, PropertyDescriptor deployedPropDesc) {
        // A String value from the deployable could mean a String value or a CI property on the deployed, or the other way around.
        // If the deployable property is not set then use deployed kind as expected type.
        if (valueToSet == null) {
            return valueToSet;
        } else if (optionalKind(deployablePropDesc, PropertyKind.STRING) && deployedPropDesc.getKind() == PropertyKind.CI) {
            return repository.read(valueToSet.toString());
        } else if (optionalKind(deployablePropDesc, PropertyKind.SET_OF_STRING) && deployedPropDesc.getKind() == PropertyKind.SET_OF_CI && valueToSet instanceof Collection) {
            return Sets.newHashSet(getCollectionOfCis(valueToSet));
        } else if (optionalKind(deployablePropDesc, PropertyKind.STRING) && deployedPropDesc.getKind() == PropertyKind.SET_OF_CI) {
            return Sets.newHashSet(getCollectionOfCis(splitValue(valueToSet)));
        } else if (optionalKind(deployablePropDesc, PropertyKind.LIST_OF_STRING) && deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI && valueToSet instanceof Collection) {
            return Lists.newArrayList(getCollectionOfCis(valueToSet));
        } else if (optionalKind(deployablePropDesc, PropertyKind.STRING) && deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI) {
            return Lists.newArrayList(getCollectionOfCis(splitValue(valueToSet)));
        } else if (deployedPropDesc.getKind() == PropertyKind.STRING) {
            if (valueToSet instanceof EncryptedStringValue && !deployedPropDesc.isPassword()) {
                logger.warn("Going to write a Encrypted value as plaintext in [{}], as it is not a password field.", deployedPropDesc);
            }
            return valueToSet.toString();
        } else if (valueToSet instanceof StringValue) {
            return valueToSet.toString();
        } else {
            return valueToSet;
        }
    }

    /**
     * Example: "a,,b" gives ["a","b"]. Parts are not trimmed, so "a, b" gives "a" and " b".
     */
    private Collection<String> splitValue(Object valueToSet) {
        Checks.checkArgument(valueToSet instanceof String || valueToSet instanceof StringValue, "Should be String or StringValue to split.");
        Splitter splitter = Splitter.on(",").omitEmptyStrings();
        return Lists.newArrayList(splitter.split(valueToSet.toString()));
    }

    /**
     * A missing deployable descriptor counts as a match for any kind.
     */
    private boolean optionalKind(PropertyDescriptor deployablePropDesc, PropertyKind kind) {
        return deployablePropDesc == null || deployablePropDesc.getKind() == kind;
    }

    /**
     * Each string is taken as a repository id, and order is kept. Callers building a set wrap this
     * in a HashSet, so repeated CIs collapse into one.
     */
    private Collection<ConfigurationItem> getCollectionOfCis(Object valueToSet) {
        final Collection<ConfigurationItem> cis = Lists.newArrayList();
        for (String s : (Collection<String>) valueToSet) {
            cis.add(repository.read(s));
        }
        return cis;
    }

    /**
     * Rebuilds the embedded collection from the deployable's matching property. Each embedded
     * deployed gets its properties filled recursively, as for a first deployment.
     */
    private void generateEmbeddeds(EmbeddedDeployedContainer<?, ?> deployed, PropertyDescriptor deployedPropDesc, ConsolidatedDictionary dictionary) {
        ConfigurationItem deployable = deployed.getDeployable();
        String name = deployedPropDesc.getName();

        // isEmbeddedProperty guarantees the kind is SET_OF_CI or LIST_OF_CI, so anything other
        // than a list becomes a set.
        Collection<EmbeddedDeployed> embeddedDeployeds = deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI ? Lists.newArrayList() : Sets.newHashSet();

        PropertyDescriptor deployableProperty = deployable.getType().getDescriptor().getPropertyDescriptor(name);
        // Returning here skips the set at the end, so the deployed property keeps its current
        // value.
        if (deployableProperty == null) {
            logger.info("Deployed [{}] has embedded deployeds in property [{}] but deployable [{}] has no such property.", deployed.getId(), deployedPropDesc.getFqn(), deployable.getId());
            return;
        }
        // The deployable property is assumed to hold a collection of EmbeddedDeployable instances.
        Collection<EmbeddedDeployable> embeddedDeployables = (Collection) deployableProperty.get(deployable);
        for (EmbeddedDeployable embeddedDeployable : embeddedDeployables) {

            // Only types compatible with the property's referenced type remain. None means this
            // embedded deployable is skipped. More than one is ambiguous and aborts the whole
            // setProperties call.
            List<Type> embeddedDeployedTypes = calculator.findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(embeddedDeployable.getType(), deployed.getType());
            Collection<Type> filtered = Collections2.filter(embeddedDeployedTypes, new Predicate<Type>() {
                @Override
                public boolean apply(Type input) {
                    return input.instanceOf(deployedPropDesc.getReferencedType());
                }
            });
            if (filtered.isEmpty()) {
                logger.info("Not found a matching EmbeddedDeployed type for [{}] and [{}]", embeddedDeployable.getType(), deployed.getType());
                continue;
            } else if (filtered.size() > 1) {
                logger.error("Found more than 1 ({}) compatible EmbeddedDeployed type for [{}] and [{}]", filtered, embeddedDeployable.getType(), deployed.getType());
                throw new Checks.IncorrectArgumentException("Found more than 1 (%s) compatible EmbeddedDeployed type for [%s] and [%s]", filtered, embeddedDeployable.getType(), deployed.getType());
            }
            final Type embeddedDeployedType = filtered.iterator().next();
            // The id is generated from the parent deployed and the embedded deployable's id.
            EmbeddedDeployed embeddedDeployed = (EmbeddedDeployed) embeddedDeployedType.getDescriptor().newInstance(IdGenerator.generateId(deployed, embeddedDeployable.getId()));
            // Deployable and container must be set before name resolution and the recursive
            // setProperties, which reads the "deployable" property.
            embeddedDeployed.setDeployable(embeddedDeployable);
            embeddedDeployed.setContainer(deployed);
            // Names are resolved only when they contain placeholders. A failed resolution becomes
            // an IncorrectDeployedException.
            if (MustachePlaceholderScanner.hasPlaceholders(embeddedDeployed.getName())) {
                try {
                    dictionary.resolveDeployedName((EmbeddedDeployedContainer) embeddedDeployed);
                } catch (DictionaryValueException e) {
                    throw new DeployedGenerator.IncorrectDeployedException(e, "Couldn't generate name for deployed from [%s]", embeddedDeployable.getId());
                }
            }
            embeddedDeployeds.add(embeddedDeployed);
            // The recursive call passes a null existing deployed, so embedded deployeds never keep
            // edited values. Deeper embedded properties recurse again through generateEmbeddeds.
            setProperties((EmbeddedDeployedContainer) embeddedDeployed, null, dictionary);
        }
        // Replaces the whole collection. If every embedded deployable was skipped, an empty
        // collection is set.
        deployedPropDesc.set(deployed, embeddedDeployeds);
    }

    /**
     * Only SET_OF_CI or LIST_OF_CI containment properties whose referenced type is an EmbeddedDeployed subtype
     * count as embedded.
     */
    private boolean isEmbeddedProperty(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.isAsContainment() && (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI)
                && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
    }

    /**
     * Names of properties that setProperties never fills; "deployable" is read from, not written
     * to.
     */
    private static final Set<String> UDM_FIELDS = Sets.newHashSet("placeholders", "deployable", "container");

    private static final Logger logger = LoggerFactory.getLogger(DeployedPropertySetter.class);

}
