/*
 * Fills in the properties of a newly built deployed item from its deployable, and from the
 * previous deployed on an upgrade, before the item is used. setProperties walks every property
 * descriptor of the deployed type and picks a source value: the old deployed value or the new
 * deployable value. It then resolves dictionary placeholders, converts string ids into items read
 * from the repository, and sets the result. Empty values fall back to a dictionary entry keyed by
 * the property's fully qualified name. Containment properties of embedded deployed types are built
 * by generateEmbeddeds, which calls setProperties again for each child it creates.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Predicate;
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

@Component
public class DeployedPropertySetter {
    /**
     * Used only to read items by id when a string or a string collection must become a CI, set of
     * CI or list of CI.
     */
    private RepositoryService repository;
    /**
     * Supplies the candidate embedded deployed types for an embedded deployable and its parent
     * deployed type.
     */
    private final TypeCalculator calculator;

    /**
     * Property names that setProperties skips, so the deployable, container and placeholders links
     * set elsewhere are never overwritten by copying.
     */
    private static final Set<String> UDM_FIELDS = Sets.newHashSet("placeholders", "deployable", "container");

    @Autowired
    public DeployedPropertySetter(RepositoryService repository, TypeCalculator typeCalculator) {
        this.repository = repository;
        this.calculator = typeCalculator;
    }

    /**
     * Set properties from the Deployable's properties, or resolve them from context if needed
     */
    public void setProperties(EmbeddedDeployedContainer deployed, EmbeddedDeployedContainer existingDeployed, ConsolidatedDictionary dictionary) {
        // An upgrade compares old and new values property by property under one descriptor, so
        // both items must share a type. On a first deployment existingDeployed is null and the
        // check passes.
        Checks.checkArgument(existingDeployed == null || deployed.getType().equals(existingDeployed.getType()), "New and existing deployed types should be equal when upgrading (%s)", deployed.getType());
        // Precondition: the deployed must already have its deployable set, or the getType call two
        // lines below dereferences null.
        ConfigurationItem deployable = (ConfigurationItem) deployed.getProperty("deployable");
        Descriptor deployedDesc = deployed.getType().getDescriptor();
        Descriptor deployableDesc = deployable.getType().getDescriptor();

        for (PropertyDescriptor deployedPropDesc : deployedDesc.getPropertyDescriptors()) {
            String name = deployedPropDesc.getName();
            if (UDM_FIELDS.contains(name)) {
                // skip the UDM fields
                continue;
            }
            // EmbeddedDeployed's are generated instead of copied
            if (isEmbeddedProperty(deployedPropDesc)) {
                generateEmbeddeds(deployed, deployedPropDesc, dictionary);
                continue;
            }

            // With no existingDeployed both lookups return null, so the first deployment always
            // takes the deployable value.
            Object existingDeployedValue = getExistingDeployedValue(existingDeployed, name);
            Object existingDeployableValue = getExistingDeployableValue(existingDeployed, name);

            // The deployable type may not declare this property. deployableValue then stays null
            // and a null descriptor is passed on, which convertIfNeeded treats as matching any
            // kind.
            PropertyDescriptor deployablePropDesc = deployableDesc.getPropertyDescriptor(name);
            Object deployableValue = null;
            if (deployablePropDesc != null) {
                deployableValue = deployablePropDesc.get(deployable);
            }
            // By default the old deployed value wins, which keeps values edited on the deployed.
            // Examples: old deployable "{{PORT}}" takes the new deployable value so the key is
            // resolved again. Old deployable null and new "8080" takes "8080". Old deployable
            // "8080" and old deployed "8080" takes the new deployable value, but old deployed
            // "9090" is kept.
            Object valueToSet = existingDeployedValue;
            PropertyDescriptor valueToSetPropDesc = deployedPropDesc;
            if (existingDeployableValue != null && hasPlaceholders(existingDeployableValue, deployablePropDesc)) {
                valueToSet = deployableValue;
                valueToSetPropDesc = deployablePropDesc;
            } else if (existingDeployableValue == null && deployableValue != null) {
                valueToSet = deployableValue;
                valueToSetPropDesc = deployablePropDesc;
            } else if (existingDeployableValue != null) {
                // Preserve the dictionary key only if the underlying deployable property value did not change, otherwise use the deployable property value
                PropertyDescriptor existingDeployablePropDesc = existingDeployed.getDeployable().getType().getDescriptor().getPropertyDescriptor(name);

                // Converts the old deployable value to the deployed kind first, so the string
                // forms compared next are in the same form as the stored deployed value.
                Object resolvedExistingDeployableValue = convertIfNeeded(existingDeployableValue, existingDeployablePropDesc, deployedPropDesc);

                if (existingDeployedValue != null && resolvedExistingDeployableValue.toString().equals(existingDeployedValue.toString())) {
                    valueToSet = deployableValue;
                    valueToSetPropDesc = deployablePropDesc;
                }
            }

            // Emptiness is judged with the descriptor of the chosen value's source. An empty value
            // leaves the property untouched unless the dictionary holds its fully qualified name.
            if (isNullOrEmpty(valueToSet, valueToSetPropDesc)) {
                // If deployable value is empty, try whether there is a dictionary key with the deployed property name in the dictionary
                setDeployedFromDictionary(deployed, dictionary, deployedPropDesc, deployablePropDesc);
                continue;
            }

            Object deployedPropertyValue = null;
            try {
                // The order matters: placeholders are resolved, the resolved value is checked for
                // encryption, and only then converted. Conversion to a string target would turn an
                // encrypted value into a plain string before the check could see it.
                deployedPropertyValue = dictionary.resolve(valueToSet, valueToSetPropDesc);
                checkWhetherValueIsSecureAndPropertyIsPassword(deployedPropertyValue, deployedPropDesc, valueToSet);
                deployedPropertyValue = convertIfNeeded(deployedPropertyValue, valueToSetPropDesc, deployedPropDesc);
            } catch(DictionaryValueException e) {
                // Resolution failures, including the encrypted-into-non-password rejection above,
                // fall back to the old deployed value, which is null on a first deployment.
                deployedPropertyValue = existingDeployedValue;
                logger.info("Could not resolve dictionary keys for property " + deployablePropDesc + " on " + deployed + ".");
                logger.trace("Exception was", e);
            }
            try {
                // A value of the wrong type is logged rather than thrown, so one bad property does
                // not stop the remaining properties from being set.
                deployedPropDesc.set(deployed, deployedPropertyValue);
            } catch (RuntimeException exc) {
                logger.error("Could not convert (resolved) value to correct type for property " + deployedPropDesc + " of " + deployed + ". Property will be left empty.", exc);
            }
        }
    }

    /**
     * Return true if the given value has placeholders. Can be a string or a collection of strings
     */
    private boolean hasPlaceholders(Object deployableValue, PropertyDescriptor deployablePropDesc) {
        // Kinds other than the four handled here always report no placeholders. For maps only the
        // values are scanned, never the keys.
        switch (deployablePropDesc.getKind()) {
            case STRING:
                return MustachePlaceholderScanner.hasPlaceholders((String) deployableValue);
            case SET_OF_STRING:
            case LIST_OF_STRING:
                for (String s : (Collection<String>)deployableValue) {
                    if (MustachePlaceholderScanner.hasPlaceholders(s)) {
                        return true;
                    }
                }
                break;
            case MAP_STRING_STRING:
                for (String s : (Collection<String>)((Map)deployableValue).values()) {
                    if (MustachePlaceholderScanner.hasPlaceholders(s)) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }


    private Object getExistingDeployedValue(EmbeddedDeployedContainer existingDeployed, String name) {
        return existingDeployed == null ? null : existingDeployed.getProperty(name);
    }

    /**
     * Returns null both when there is no previous deployed and when its deployable lacks the
     * property, so callers cannot tell these cases apart.
     */
    private Object getExistingDeployableValue(EmbeddedDeployedContainer existingDeployed, String name) {
        if (existingDeployed != null) {
            return existingDeployed.getDeployable().hasProperty(name)
                    ? existingDeployed.getDeployable().getProperty(name) : null;
        }
        return null;
    }

    /**
     * @throws DictionaryValueException if the value is not valid from a security perspective.
     */
    private void checkWhetherValueIsSecureAndPropertyIsPassword(Object value, PropertyDescriptor deployedDesc, Object deployablePropertyValue) throws DictionaryValueException {
        // Only an encrypted result headed for a non-password property is rejected. Plain values
        // and encrypted values for password properties pass.
        if (value instanceof EncryptedStringValue && !deployedDesc.isPassword()) {
            logger.warn("The deployable value [{}] resolved to an encrypted value, but property [{}] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
            throw new DictionaryValueException("The deployable value [%s] resolved to an encrypted value, but property [%s] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
        }
    }

    /**
     * Scalar kinds count as empty when their string form is empty. Collections and maps count as
     * empty when they have no entries. Any kind not listed throws.
     */
    private boolean isNullOrEmpty(Object value, PropertyDescriptor deployablePropDesc) {
        if (value == null) {
            return true;
        }
        switch (deployablePropDesc.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case ENUM:
            case CI:
            case STRING:
                return Strings.isNullOrEmpty(value.toString());
            case SET_OF_CI:
            case LIST_OF_CI:
            case SET_OF_STRING:
            case LIST_OF_STRING:
                return ((Collection)value).isEmpty();
            case MAP_STRING_STRING:
                return ((Map) value).isEmpty();
            default:
                throw new IllegalArgumentException("Unsupported property kind: " + deployablePropDesc.getKind() + " for property: " + deployablePropDesc.getFqn());
        }
    }

    /**
     * Without a key the property is left as it was. A found value is converted as if it came from
     * the deployable's property kind.
     */
    private void setDeployedFromDictionary(EmbeddedDeployedContainer deployed, ConsolidatedDictionary dictionary, PropertyDescriptor deployedPropDesc, PropertyDescriptor deployablePropDesc) {
        if (dictionary.containsKey(deployedPropDesc.getFqn())) {
            Object value = dictionary.get(deployedPropDesc.getFqn());
            value = convertIfNeeded(value, deployablePropDesc, deployedPropDesc);
            deployedPropDesc.set(deployed, value);
        }
    }

    /**
     * CI targets are checked first. A STRING source, or one with no descriptor, going to a CI
     * target is read from the repository by id, so "Infrastructure/host1" becomes the stored item.
     * String targets then get the toString of any value, and a StringValue bound for another kind
     * is unwrapped to a plain string.
     */
    private Object convertIfNeeded(Object valueToSet, PropertyDescriptor deployablePropDesc, PropertyDescriptor deployedPropDesc) {
        if (valueToSet == null) {
            return valueToSet;
        }

        if (optionalKind(deployablePropDesc, PropertyKind.STRING) && deployedPropDesc.getKind() == PropertyKind.CI) {
            // Read the CI with the given id from the repository
            return repository.read(valueToSet.toString());
        }
        if (optionalKind(deployablePropDesc, PropertyKind.SET_OF_STRING) && deployedPropDesc.getKind() == PropertyKind.SET_OF_CI) {
            // Read the CIs with the given ids from the repository
            return Sets.newHashSet(getCollectionOfCis(valueToSet));
        }
        if (optionalKind(deployablePropDesc, PropertyKind.LIST_OF_STRING) && deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI) {
            // Read the CIs with the given ids from the repository
            return Lists.newArrayList(getCollectionOfCis(valueToSet));
        }

        // An encrypted value reaching a non-password string property only logs a warning here.
        if (deployedPropDesc.getKind() == PropertyKind.STRING) {
            if (valueToSet instanceof EncryptedStringValue && !deployedPropDesc.isPassword()) {
                logger.warn("Going to write a Encrypted value as plaintext in [{}], as it is not a password field.", deployedPropDesc);
            }
            return valueToSet.toString();
        }
        if (valueToSet instanceof StringValue) {
            return valueToSet.toString();
        }

        return valueToSet;
    }

    /**
     * A null descriptor counts as matching any kind, so values without a deployable counterpart
     * are still converted by the target kind alone.
     */
    private boolean optionalKind(PropertyDescriptor deployablePropDesc, PropertyKind kind) {
        return deployablePropDesc == null || deployablePropDesc.getKind() == kind;
    }

    /**
     * Reads each id in iteration order. The caller wraps the list into a set or a list to match
     * the target kind.
     */
    private Collection<ConfigurationItem> getCollectionOfCis(Object valueToSet) {
        Collection<ConfigurationItem> cis = Lists.newArrayList();
        for (String s : (Collection<String>)valueToSet) {
            cis.add(repository.read(s));
        }
        return cis;
    }

    /**
     * The new collection is a list for LIST_OF_CI and a set otherwise. It replaces the property
     * wholesale at the end, so children from an earlier deployment are not carried over.
     */
    private void generateEmbeddeds(EmbeddedDeployedContainer<?, ?> deployed, final PropertyDescriptor deployedPropDesc, ConsolidatedDictionary dictionary) {
        ConfigurationItem deployable = deployed.getDeployable();
        String name = deployedPropDesc.getName();
        Collection<EmbeddedDeployed> embeddedDeployeds = deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI ? Lists.<EmbeddedDeployed>newArrayList() : Sets.<EmbeddedDeployed>newHashSet();
        // The deployable type is expected to declare a property of the same name holding the
        // embedded deployables.
        final PropertyDescriptor deployableProperty = deployable.getType().getDescriptor().getPropertyDescriptor(name);
        Collection<EmbeddedDeployable> embeddedDeployables = (Collection<EmbeddedDeployable>) deployableProperty.get(deployed.getDeployable());
        for (EmbeddedDeployable embeddedDeployable : embeddedDeployables) {
            // From the most specific deployed types, only those assignable to the property's
            // referenced type qualify. No match skips the child with an info log, and more than
            // one match throws, because the choice would be ambiguous.
            List<com.torrotro.deployit.plugin.api.reflect.Type> embeddedDeployedTypes = calculator.findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(
                    embeddedDeployable.getType(), deployed.getType());
            Collection<com.torrotro.deployit.plugin.api.reflect.Type> filtered = Collections2.filter(embeddedDeployedTypes, new Predicate<Type>() {
                @Override
                public boolean apply(Type input) {
                    return input.instanceOf(deployedPropDesc.getReferencedType());
                }
            });
            if (filtered.isEmpty()) {
                logger.info("Not found a matching EmbeddedDeployed type for [{}] and [{}]", embeddedDeployable.getType(), deployed.getType());
                continue;
            } else if (filtered.size() > 1) {
                logger.error("Found more than 1 ({}) compatible EmbeddedDeployed type for [{}] and [{}]", new Object[]{filtered, embeddedDeployable.getType(), deployed.getType()});
                throw new Checks.IncorrectArgumentException("Found more than 1 (%s) compatible EmbeddedDeployed type for [%s] and [%s]",
                        filtered, embeddedDeployable.getType(), deployed.getType());
            }

            com.torrotro.deployit.plugin.api.reflect.Type embeddedDeployedType = filtered.iterator().next();
            EmbeddedDeployed embeddedDeployed = embeddedDeployedType.getDescriptor().newInstance();
            // The child's id is derived from the parent deployed and the embedded deployable's id,
            // so each child gets a separate id under the same parent.
            embeddedDeployed.setId(IdGenerator.generateId(deployed, embeddedDeployable.getId()));
            embeddedDeployeds.add(embeddedDeployed);
            // Deployable and container must be set before the recursive call, because
            // setProperties reads the "deployable" property first.
            embeddedDeployed.setDeployable(embeddedDeployable);
            embeddedDeployed.setContainer(deployed);

            // Recursion with no existing deployed, so children always take deployable or
            // dictionary values and never keep old edited values.
            setProperties((EmbeddedDeployedContainer) embeddedDeployed, null, dictionary);

        }
        deployedPropDesc.set(deployed, embeddedDeployeds);
    }


    /**
     * Only containment SET_OF_CI or LIST_OF_CI properties whose referenced type is an EmbeddedDeployed subtype
     * are generated rather than copied.
     */
    private boolean isEmbeddedProperty(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.isAsContainment() && (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
    }


    private static final Logger logger = LoggerFactory.getLogger(DeployedPropertySetter.class);
}
