/*
 * Builds deployed configuration items from a deployable and a container, or rebuilds an existing
 * deployed around a new deployable, filling properties from the deployable's values resolved
 * through a consolidated dictionary. The TypeCalculator picks the most specific deployed type, and
 * tags on both sides decide whether a deployed is generated unless creation is forced. For each
 * deployed property, a deployable property of the same name is resolved through the dictionary. If
 * there is no such property, or its value is null or empty, the value is looked up in the
 * dictionary under the deployed property's fully qualified name. String ids headed for CI
 * properties are replaced by CIs read from the repository. File placeholders are handled
 * separately: each file name is resolved as a mustache key, falling back to an old value or an
 * empty string.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A component that generates Deployed ConfigurationItems, making sure the properties are populated from all possible
 * sources.
 */
@Component
public class DeployedGenerator {
    /**
     * Create a new deployed.
     *
     * @param deployable the deployable to deploy
     * @param container  the container to deploy to
     * @param dictionary the dictionary to look up values of placeholders
     * @return a deployed ci of the expected type
     */
    public Deployed<?, ?> createMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary) {
        // Forced creation: a deployed is built whenever a deployed type exists, whatever the tags
        // say.
        return generateMostSpecificDeployed(deployable, container, dictionary, true);
    }

    public Deployed<?, ?> generateMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary) {
        // Tag-aware variant: returns null when the tags of the deployable and the container don't
        // match.
        return generateMostSpecificDeployed(deployable, container, dictionary, false);
    }

    private Deployed<?, ?> generateMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary, boolean createIfNeeded) {
        // find the most specific deployed type for the deployable and container types
        Type deployedType = calculator.findMostSpecificDeployedTypeForDeployableAndContainerTypes(deployable.getType(), container.getType());

        // No deployed type fits this deployable and container pair, so nothing is generated in
        // either mode.
        if (deployedType == null) {
            return null;
        }
        // With createIfNeeded false the tag check gates generation, and a mismatch yields null
        // just like a missing type.
        if (createIfNeeded || dontUseTagsOrTagsMatch(deployable, container)) {
            return generateDeployed(deployable, container, deployedType, dictionary);
        }
        return null;
    }

    /**
     * True when neither side has tags or when they share at least one tag. Example: {web} and
     * {web, db} match; {web} and {} do not, because only one side is empty.
     */
    private boolean dontUseTagsOrTagsMatch(Deployable deployable, Container container) {
        Set<String> deployableTags = emptySetIfNull(deployable.getTags());
        Set<String> containerTags = emptySetIfNull(container.getTags());
        logger.debug("Using tags: deployable [{}] and container [{}]", deployableTags, containerTags);
        // && binds tighter than ||, so this reads as (both empty) or (intersection not empty).
        return deployableTags.isEmpty() && containerTags.isEmpty() ||
                !Sets.intersection(deployableTags, containerTags).isEmpty();
    }

    /**
     * Null tags are treated as no tags, so the empty and intersection checks never see null.
     */
    private Set<String> emptySetIfNull(Set<String> set) {
        if (set == null) {
            return Sets.newHashSet();
        }
        return set;
    }

    /**
     * Properties are filled on an instance that already has its deployable, container and id. File
     * placeholders come last because the property pass skips the placeholders property.
     */
    public Deployed<?, ?> generateDeployed(Deployable deployable, Container container, Type deployedType, ConsolidatedDictionary dictionary) {
        Deployed<Deployable, Container> deployed = basicDeployed(deployable, container, deployedType);
        setPropertyPlaceholders(deployed, deployable, dictionary);
        setFilePlaceholders(deployed, deployable, dictionary);

        return deployed;

    }

    private Deployed<Deployable, Container> basicDeployed(Deployable deployable, Container container, Type deployedType) {
        // The registry descriptor creates a blank instance of the chosen type; generateId is
        // called only once deployable and container are set on it.
        Deployed<Deployable, Container> deployed = (Deployed<Deployable, Container>) DescriptorRegistry.getDescriptor(deployedType).newInstance();
        deployed.setDeployable(deployable);
        deployed.setContainer(container);
        IdGenerator.generateId(deployed);
        return deployed;
    }

    private void setPropertyPlaceholders(Deployed<Deployable, Container> deployed, Deployable deployable, ConsolidatedDictionary dictionary) {
        Descriptor deployedDescriptor = DescriptorRegistry.getDescriptor(deployed.getType());
        Descriptor deployableDescriptor = DescriptorRegistry.getDescriptor(deployable.getType());

        // copy deployables
        for (PropertyDescriptor propertyDescriptor : deployedDescriptor.getPropertyDescriptors()) {
            String propertyName = propertyDescriptor.getName();

            // The placeholders property is filled by setFilePlaceholders instead.
            if (propertyName.equals("placeholders")) {
                // First copy non-file placeholders
                continue;
            }
            PropertyDescriptor deployablePropertyDescriptor = deployableDescriptor.getPropertyDescriptor(propertyName);
            if (deployablePropertyDescriptor != null) {
                Object deployableValue = deployablePropertyDescriptor.get(deployable);
                // A null value and a value whose toString is empty both count as unset, so the
                // dictionary lookup by fully qualified name takes over; if the dictionary lacks
                // that key the property keeps the value newInstance gave it.
                if (Strings.isNullOrEmpty(deployableValue == null ? null : deployableValue.toString())) {
                    setDeployedFromDictionary(deployed, dictionary, propertyDescriptor, deployablePropertyDescriptor);
                    continue;
                }
                try {
                    // The deployable value is resolved through the dictionary, then string ids are
                    // swapped for CIs when the deployed property holds CIs.
                    Object resolved = dictionary.resolve(deployableValue, deployablePropertyDescriptor);
                    propertyDescriptor.set(deployed, convertToReferenceIfNeeded(resolved, deployablePropertyDescriptor, propertyDescriptor));
                } catch (DictionaryValueException e) {
                    logger.warn("Could not resolve dictionary keys for property " + deployablePropertyDescriptor + " on " + deployed + ". Property will be left empty.");
                    logger.trace("Exception was", e);
                } catch (RuntimeException e) {
                    logger.warn("Could not convert (resolved) value to correct type for property " + deployablePropertyDescriptor + " on " + deployed + ". Property will be left empty.");
                    logger.trace("Exception was", e);
                }
            } else {
                // The deployable has no property of this name, so only the dictionary can supply
                // it. Passing null as the source descriptor lets convertToReferenceIfNeeded accept
                // any source kind.
                setDeployedFromDictionary(deployed, dictionary, propertyDescriptor, null);
            }
        }

    }

    /**
     * The property is set only when the dictionary holds its fully qualified name; otherwise the
     * deployed keeps its current value. No exception is caught here, unlike the resolve path.
     */
    private void setDeployedFromDictionary(Deployed<Deployable, Container> deployed, ConsolidatedDictionary dictionary, PropertyDescriptor propertyDescriptor, PropertyDescriptor deployablePropertyDescriptor) {
        if (dictionary.containsKey(propertyDescriptor.getFqn())) {
            Object value = dictionary.get(propertyDescriptor.getFqn());
            propertyDescriptor.set(deployed, convertToReferenceIfNeeded(value, deployablePropertyDescriptor, propertyDescriptor));
        }
    }

    private void setFilePlaceholders(Deployed<Deployable, Container> deployed, Deployable deployable, ConsolidatedDictionary dictionary) {
        Descriptor deployedDescriptor = DescriptorRegistry.getDescriptor(deployed.getType());
        Descriptor deployableDescriptor = DescriptorRegistry.getDescriptor(deployable.getType());

        // Only deployed types that declare a placeholders property get file placeholders; the
        // deployable's placeholders value is read as the set of file names.
        PropertyDescriptor placeholderDescriptor = deployedDescriptor.getPropertyDescriptor("placeholders");
        // Add the file placeholders
        if (placeholderDescriptor != null) {
            Set<String> fileNames = (Set<String>) deployableDescriptor.getPropertyDescriptor("placeholders").get(deployable);
            // A fresh empty map serves as the old values, so a file name the dictionary cannot
            // resolve becomes an empty string.
            Map<String, String> placeholders = resolveFilePlaceholders(Maps.<String, String>newHashMap(), fileNames, dictionary);
            placeholderDescriptor.set(deployed, placeholders);
        }
    }

    /**
     * The upgraded deployed keeps the previous deployed's id and type but holds the new
     * deployable. Properties and file placeholders are then recomputed against the dictionary,
     * with the old values as fallback.
     */
    public Deployed<?, ?> generateUpgradedDeployed(Deployable deployable, Deployed<?, ?> previousDeployed, ConsolidatedDictionary dictionary) {
        Deployed<?, ?> newDeployed = createUpgradedDeployed(deployable, previousDeployed);
        setUpgradedPropertyPlaceholders(newDeployed, deployable, previousDeployed, dictionary);
        setUpgradedFilePlaceholders(newDeployed, deployable, previousDeployed, dictionary);
        return newDeployed;
    }

    private Deployed<?, ?> createUpgradedDeployed(Deployable deployable, Deployed<?, ?> deployed) {
        Descriptor deployedDescriptor = DescriptorRegistry.getDescriptor(deployed.getType());
        Type deployableType = deployedDescriptor.getDeployableType();
        Type newDeployableType = deployable.getType();
        // The new deployable's type must equal the deployed type's declared deployable type or be
        // one of its subtypes, otherwise the argument check fails.
        Checks.checkArgument(
                deployableType.equals(newDeployableType) || DescriptorRegistry.getSubtypes(deployableType).contains(newDeployableType),
                "The new Deployable type %s should be assignable to %s", newDeployableType, deployableType
                );

        // Only the deployable and the id are set here; the remaining properties the descriptor
        // lists are copied or recomputed by setUpgradedPropertyPlaceholders.
        Deployed<Deployable, ?> newDeployed = (Deployed<Deployable, ?>) deployedDescriptor.newInstance();
        newDeployed.setDeployable(deployable);
        newDeployed.setId(deployed.getId());
        return newDeployed;
    }

    private void setUpgradedPropertyPlaceholders(Deployed<?, ?> newDeployed, Deployable newDeployable, Deployed<?, ?> oldDeployed, ConsolidatedDictionary dictionary) {
        // Both descriptors derive from the old deployed, so the deployable descriptor is that of
        // the declared deployable type, not of the new deployable's own type.
        Descriptor deployedDescriptor = DescriptorRegistry.getDescriptor(oldDeployed.getType());
        Descriptor deployableDescriptor = DescriptorRegistry.getDescriptor(deployedDescriptor.getDeployableType());

        // copy deployables
        for (PropertyDescriptor propertyDescriptor : deployedDescriptor.getPropertyDescriptors()) {
            String propertyName = propertyDescriptor.getName();
            // The deployable was already set by createUpgradedDeployed, and placeholders are
            // handled by setUpgradedFilePlaceholders.
            if (propertyName.equals("placeholders") || propertyName.equals("deployable")) {
                continue;
            }
            Object oldValue = propertyDescriptor.get(oldDeployed);
            /*
             * Upgrading deployeds should be done conservatively.
             * Therefore property values that contain placeholders are reevaluated against the dictionary.
             * Property values that are hardcoded and still the same as in the old deployable are also reevaluated.
             */
            // Default to old value to avoid blanking on exceptions
            Object newValue = oldValue;

            PropertyDescriptor deployablePropertyDescriptor = deployableDescriptor.getPropertyDescriptor(propertyName);
            // it can be null, if the property has been removed from the Deployable TypeDescriptor
            if (deployablePropertyDescriptor != null) {
                Object oldDeployableValue = deployablePropertyDescriptor.get(oldDeployed.getDeployable());
                String oldVal = oldValue != null ? oldValue.toString() : null;
                // A value is recomputed only if the old deployable's value equals the old deployed
                // value as a string, so it was never changed, or if it contains a mustache
                // placeholder. Example: deployable "8080" and deployed "8080" re-resolve from the
                // new deployable, while a deployed "9090" is kept. A null old deployable value
                // always keeps the old value.
                if (oldDeployableValue != null && (oldDeployableValue.equals(oldVal) || MustachePlaceholderScanner.hasPlaceholders(oldDeployableValue.toString()))) {
                    Object newDeployableValue = deployablePropertyDescriptor.get(newDeployable);
                    try {
                        Object resolved = dictionary.resolve(newDeployableValue, deployablePropertyDescriptor);
                        newValue = convertToReferenceIfNeeded(resolved, deployablePropertyDescriptor, propertyDescriptor);
                    } catch (DictionaryValueException e) {
                        logger.warn("Could not resolve dictionary keys for property " + propertyDescriptor + " of " + newDeployed + ". Property will be set to old value.");
                        logger.trace("Exception was: ", e);
                    }
                }
            }
            // A failed set is logged as an error, and the property keeps whatever newInstance gave
            // it rather than the old value.
            try {
                propertyDescriptor.set(newDeployed, newValue);
            } catch (RuntimeException e) {
                logger.error("Could not convert (resolved) value to correct type for property " + propertyDescriptor + " of " + newDeployed + ". Property will be left empty.", e);
            }
        }
    }

    /**
     * Turns id strings into CIs read from the repository when the target property holds CIs. The
     * source kind must be the matching string kind or unknown (null descriptor). Example: a STRING
     * id going into a CI property becomes repository.read of that id; every other combination
     * passes through unchanged.
     */
    private Object convertToReferenceIfNeeded(Object value, PropertyDescriptor fromDescriptor, PropertyDescriptor toDescriptor) {
        // A null value passes through, so no repository read is attempted.
        if (value == null) {
            return value;
        }
        if (optionalKind(fromDescriptor, PropertyKind.STRING) && toDescriptor.getKind() == PropertyKind.CI) {
            return repository.read(value.toString());
        }
        if (optionalKind(fromDescriptor, PropertyKind.SET_OF_STRING) && toDescriptor.getKind() == PropertyKind.SET_OF_CI) {
            // Set and list targets each get a new collection; list targets keep the order of the
            // ids.
            return Sets.newHashSet(getCollectionOfCis(value));
        }
        if (optionalKind(fromDescriptor, PropertyKind.LIST_OF_STRING) && toDescriptor.getKind() == PropertyKind.LIST_OF_CI) {
            return Lists.newArrayList(getCollectionOfCis(value));
        }
        return value;
    }

    /**
     * A null descriptor matches every kind, which is how values taken only from the dictionary
     * still get converted.
     */
    private boolean optionalKind(PropertyDescriptor descriptor, PropertyKind propertyKind) {
        return descriptor == null || descriptor.getKind() == propertyKind;
    }

    @SuppressWarnings("unchecked")
    private Collection<ConfigurationItem> getCollectionOfCis(Object value) {
        Collection<ConfigurationItem> collectionOfCis = Lists.newArrayList();
        // The value is cast to a collection of id strings, and each id is read from the repository
        // one by one.
        Collection<String> collectionOfIds = (Collection<String>) value;
        for (String ciId : collectionOfIds) {
            collectionOfCis.add(repository.read(ciId));
        }
        return collectionOfCis;
    }

    private void setUpgradedFilePlaceholders(Deployed<?, ?> newDeployed, Deployable newDeployable, Deployed<?, ?> oldDeployed, ConsolidatedDictionary dictionary) {
        Descriptor deployedDescriptor = DescriptorRegistry.getDescriptor(newDeployed.getType());
        Descriptor deployableDescriptor = DescriptorRegistry.getDescriptor(newDeployable.getType());

        PropertyDescriptor placeholderDescriptor = deployedDescriptor.getPropertyDescriptor("placeholders");
        // Add the file placeholders
        if (placeholderDescriptor != null) {
            // The previous deployed's file placeholder values become the fallback when the
            // dictionary can no longer resolve a file name.
            Map<String, String> oldPlaceholders = (Map<String, String>) placeholderDescriptor.get(oldDeployed);
            Set<String> fileNames = (Set<String>) deployableDescriptor.getPropertyDescriptor("placeholders").get(newDeployable);
            Map<String, String> placeholders = resolveFilePlaceholders(oldPlaceholders, fileNames, dictionary);
            placeholderDescriptor.set(newDeployed, placeholders);
        }

    }

    /**
     * Each file name is wrapped as a mustache key, so name becomes {{name}} and is resolved as a
     * whole string. On failure the old value is reused if present, else an empty string. Keys of
     * the old map that are not among fileNames are dropped.
     */
    private Map<String, String> resolveFilePlaceholders(Map<String, String> oldPlaceholders, Set<String> fileNames, ConsolidatedDictionary dictionary) {
        Map<String, String> placeholders = Maps.newHashMap();
        for (String fileName : fileNames) {
            String value;
            try {
                value = dictionary.resolve("{{" + fileName + "}}");
            } catch (DictionaryValueException e) {
                if (oldPlaceholders.containsKey(fileName)) {
                    value = oldPlaceholders.get(fileName);
                } else {
                    value = "";
                }
            }
            placeholders.put(fileName, value);
        }
        return placeholders;
    }

    /**
     * Reads CIs by id when string values must become references.
     */
    private RepositoryService repository;

    /**
     * Picks the most specific deployed type for a deployable type and container type pair.
     */
    private TypeCalculator calculator;


    /**
     * Construction should be done by autowiring.
     *
     * @param repository the repository used to look up CIs
     */
    @Autowired
    public DeployedGenerator(RepositoryService repository, TypeCalculator calculator) {
        this.calculator = calculator;
        this.repository = repository;
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployedGenerator.class);


}
