package com.torrotro.deployit.service.deployment;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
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
import com.torrotro.deployit.service.replacement.DictionaryValueException;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generator to create the {@link Deployed}/{@link com.torrotro.deployit.plugin.api.udm.DeployedApplication} that represents the {@link Deployable}/
 * {@link com.torrotro.deployit.plugin.api.udm.Application} when it is, or has been, deployed.
 */
@Component
public class DeployedGenerator {

    private RepositoryService repository;

    private TypeCalculator calculator;

    private TagMatcher tagMatcher;

    @Autowired
    public DeployedGenerator(RepositoryService repository, TypeCalculator calculator, TagMatcher tagMatcher) {
        this.calculator = calculator;
        this.repository = repository;
        this.tagMatcher = tagMatcher;
    }

    /**
     * Create the most specific Deployed that can reference the Deployable on the given container. This method will
     * <b>not</b> check the tag matching, because it is used for a manual action.
     */
    public Deployed<?, ?> createMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary) {
        // Manual action: the deployable is placed even when its tags do not match the container's.
        return generateMostSpecificDeployed(deployable, container, dictionary, true);
    }

    /**
     * Create the most specific Deployed that can reference the Deployable on the given container. If there is no match
     * this method will return null.
     */
    public Deployed<?, ?> generateMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary) {
        // Tag-matched placement; returns null when the tags differ or no deployed type fits.
        return generateMostSpecificDeployed(deployable, container, dictionary, false);
    }

    /**
     * Returns null if the calculator finds no deployed type. Returns null also when tags do not
     * match, unless this is a manual action. With manualAction true, the tag matcher is never
     * consulted.
     */
    private Deployed<?, ?> generateMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary, boolean manualAction) {
        Type deployedType = calculator.findMostSpecificDeployedTypeForDeployableAndContainerTypes(deployable.getType(), container.getType());
        if (deployedType != null && (manualAction || tagMatcher.areMatching(deployable, container))) {
            return generateDeployed(deployable, container, deployedType, dictionary);
        }
        return null;
    }

    public Deployed<?, ?> generateDeployed(Deployable deployable, Container container, Type deployedType, ConsolidatedDictionary dictionary) {
        // Order matters: the bare instance must exist before its properties are filled. The
        // "placeholders" property is skipped by setPropertyPlaceholders and filled only by
        // setFilePlaceholders.
        Deployed<Deployable, Container> deployed = basicDeployed(deployable, container, deployedType);
        setPropertyPlaceholders(deployed, deployable, dictionary);
        setFilePlaceholders(deployed, deployable, dictionary);
        return deployed;
    }

    private Deployed<Deployable, Container> basicDeployed(Deployable deployable, Container container, Type deployedType) {
        Descriptor deployedDesc = DescriptorRegistry.getDescriptor(deployedType);

        // The descriptor creates an instance of deployedType. The raw cast lets it be typed
        // against any Deployable and Container.
        Deployed<Deployable, Container> deployed = (Deployed) deployedDesc.newInstance();
        deployed.setDeployable(deployable);
        deployed.setContainer(container);
        // Called after deployable and container are set, so both are in place when the id is
        // generated.
        IdGenerator.generateId(deployed);

        return deployed;
    }

    /**
     * Set the deployed properties of <code>deployed</code> by copying each property value from <code>deployable</code>.
     * The value is placeholder-expanded by using the <code>dictionary</code>.
     */
    private void setPropertyPlaceholders(Deployed<Deployable, Container> deployed, Deployable deployable, ConsolidatedDictionary dictionary) {
        Descriptor deployedDesc = deployed.getType().getDescriptor();
        Descriptor deployableDesc = deployable.getType().getDescriptor();

        for (PropertyDescriptor deployedPropDesc : deployedDesc.getPropertyDescriptors()) {
            String name = deployedPropDesc.getName();
            // File placeholders are filled separately in setFilePlaceholders, after this loop.
            if (name.equals("placeholders")) {
                continue;
            }

            PropertyDescriptor deployablePropDesc = deployableDesc.getPropertyDescriptor(name);

            // Put from dictionary instead of Deployable from package
            if (deployablePropDesc == null) {
                // A null deployable descriptor makes convertIfNeeded treat the dictionary value as
                // matching any source kind. A dictionary string can therefore become a CI through
                // a repository read.
                setDeployedFromDictionary(deployed, dictionary, deployedPropDesc, null);
                continue;
            }

            Object deployablePropertyValue = deployablePropDesc.get(deployable);

            // Get Deployed property value from Deployable
            // For property's without a value on the Deployable we get the value from the dictionary, if contained
            if (isNullOrEmpty(deployablePropertyValue, deployablePropDesc)) {
                setDeployedFromDictionary(deployed, dictionary, deployedPropDesc, deployablePropDesc);
                continue;
            }

            try {
                // Try to place it in the Deployed property
                Object deployedPropertyValue = dictionary.resolve(deployablePropertyValue, deployablePropDesc);
                // Runs before convertIfNeeded. For a STRING deployed property, conversion turns an
                // EncryptedStringValue into a plain String, and the check could no longer detect
                // it.
                checkWhetherValueIsSecureAndPropertyIsPassword(deployedPropertyValue, deployedPropDesc, deployablePropertyValue);
                deployedPropertyValue = convertIfNeeded(deployedPropertyValue, deployablePropDesc, deployedPropDesc);
                deployedPropDesc.set(deployed, deployedPropertyValue);
            } catch (DictionaryValueException exc) {
                logger.info("Could not resolve dictionary keys for property " + deployablePropDesc  + " on " + deployed +
                     ". Property will be left empty.");
                logger.trace("Exception was", exc);
            } catch (RuntimeException exc) {
                logger.warn("Could not convert (resolved) value to correct type for property " +
                        deployablePropDesc + " on " + deployed + ". Property will be left empty.");
                logger.trace("Exception was", exc);
            }
        }
    }

    // We allow deployed properties of String type to contain secure values if the descriptor is also a password field.
    // NB: But this will write the secure value as plaintext into the repository
    private void checkWhetherValueIsSecureAndPropertyIsPassword(Object value, PropertyDescriptor deployedDesc,
            Object deployablePropertyValue) throws DictionaryValueException {

        if (value instanceof EncryptedStringValue && !deployedDesc.isPassword()) {
            logger.warn("The deployable value [{}] resolved to an encrypted value, but property [{}] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
            throw new DictionaryValueException("The deployable value [%s] resolved to an encrypted value, but property [%s] is not a password field.",
                deployablePropertyValue, deployedDesc.getFqn());
        }
    }

    // Whether the value is null or empty for the kind of the property
    private boolean isNullOrEmpty(Object value, PropertyDescriptor deployablePropDesc) {
        // Scalar kinds and CI count as empty when their toString is "". Collections and maps count
        // as empty when they have no elements. This is called outside the try block, so an
        // unsupported kind aborts the whole generation.
        if (value == null) {
            return true;
        }
        switch (deployablePropDesc.getKind()) {
        case BOOLEAN:
        case INTEGER:
        case STRING:
        case ENUM:
        case CI:
            return Strings.isNullOrEmpty(value.toString());
        case SET_OF_STRING:
        case SET_OF_CI:
        case LIST_OF_STRING:
        case LIST_OF_CI:
            return ((Collection<?>) value).isEmpty();
        case MAP_STRING_STRING:
            return ((Map<?, ?>) value).isEmpty();
        default:
            throw new IllegalArgumentException("Unsupported property kind: " + deployablePropDesc.getKind()
                    + " for property: " + deployablePropDesc.getFqn());
        }
    }

    /**
     * when the dictionary has a value for the property we set that into the property
     */
    private void setDeployedFromDictionary(Deployed<Deployable, Container> deployed, ConsolidatedDictionary dictionary,
            PropertyDescriptor deployedPropDesc, PropertyDescriptor deployablePropDesc) {
        // Looked up by the deployed property's FQN. The dictionary value is converted but not
        // passed through resolve. If the key is absent, nothing is set.
        if (dictionary.containsKey(deployedPropDesc.getFqn())) {
            Object value = dictionary.get(deployedPropDesc.getFqn());
            value = convertIfNeeded(value, deployablePropDesc, deployedPropDesc);
            deployedPropDesc.set(deployed, value);
        }
    }

    /**
     * Set the file placeholders of <code>deployed</code>. These consist of all the scanned placeholders in files of the
     * <code>deployable</code> for which the <code>dictionary</code> has resolved values.
     */
    private void setFilePlaceholders(Deployed<Deployable, Container> deployed, Deployable deployable, ConsolidatedDictionary dictionary) {
        Descriptor deployedDesc = DescriptorRegistry.getDescriptor(deployed.getType());
        Descriptor deployableDesc = DescriptorRegistry.getDescriptor(deployable.getType());

        // Only deployed types that declare "placeholders" get file placeholders. The deployable
        // type is then expected to declare it too, since its descriptor is used without a check.
        PropertyDescriptor deployedPlaceholdersDesc = deployedDesc.getPropertyDescriptor("placeholders");
        if (deployedPlaceholdersDesc != null) {
            PropertyDescriptor deployableplaceholders = deployableDesc.getPropertyDescriptor("placeholders");
            Set<String> placeholders = (Set<String>) deployableplaceholders.get(deployable);
            // With an empty map of old values, every placeholder the dictionary cannot resolve
            // gets "".
            deployedPlaceholdersDesc.set(deployed, resolveFilePlaceholders(Maps.<String,String>newHashMap(), placeholders, dictionary));
        }
    }

    /**
     * Create the upgrade Deployed that can reference the upgraded Deployable on the container of an existing Deployed.
     */
    public Deployed<?, ?> generateUpgradedDeployed(Deployable newDeployable, Deployed<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {
        // Same order as generateDeployed: bare instance first, then properties, then file
        // placeholders.
        Deployed<?, ?> upgradedDeployed = createUpgradedDeployed(newDeployable, existingDeployed);
        setUpgradedPropertyPlaceholders(upgradedDeployed, newDeployable, existingDeployed, dictionary);
        setUpgradedFilePlaceholders(upgradedDeployed, newDeployable, existingDeployed, dictionary);
        return upgradedDeployed;
    }

    /**
     * Create the empty upgrade Deployed instance, linked to the new Deployable and with the Container and ID
     * initialized from the existing Deployed.
     */
    private Deployed<?, ?> createUpgradedDeployed(Deployable newDeployable, Deployed<?, ?> existingDeployed) {
        Descriptor deployedDesc = DescriptorRegistry.getDescriptor(existingDeployed.getType());

        // Type of new deployable must be assignable to the deployable type of the old deployed
        Type deployableType = deployedDesc.getDeployableType();
        Type newDeployableType = newDeployable.getType();
        // Accepts the exact deployable type or a registered subtype of it. Any other type is
        // rejected before an instance is created.
        Checks.checkArgument(deployableType.equals(newDeployableType)
                || DescriptorRegistry.getSubtypes(deployableType).contains(newDeployableType),
                "The new Deployable type %s should be assignable to %s", newDeployableType, deployableType);

        @SuppressWarnings("unchecked")
        Deployed<Deployable, Container> upgradedDeployed = (Deployed) deployedDesc.newInstance();
        upgradedDeployed.setDeployable(newDeployable);
        upgradedDeployed.setContainer(existingDeployed.getContainer());
        // Reuses the existing id instead of generating one, so the upgraded Deployed keeps the
        // identity of the one it replaces.
        upgradedDeployed.setId(existingDeployed.getId());
        return upgradedDeployed;
    }

    /**
     * Set the upgrade properties of <code>upgradedDeployed</code>:
     *   1) if old Deployable and old Deployed contains a value for a property, we only update the deployed value if
     *      the deployed value has not been changed manually (placeholders are not resolved at this stage!)
     *   2) if old Deployed contains a value for a property that old Deployable does not, we copy the old Deployed
     *      value (placeholders are not resolved at this stage!)
     *   3) if new Deployable contains a value for a property that old Deployed does not, we copy the new Deployable
     *      value (placeholders are not resolved at this stage!)
     *
     * The value is placeholder-expanded by using the <code>dictionary</code>.
     */
    private void setUpgradedPropertyPlaceholders(Deployed<?,?> upgradedDeployed, Deployable newDeployable, Deployed<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {
        Descriptor deployedDesc = upgradedDeployed.getType().getDescriptor();
        Descriptor existingDeployableDesc = existingDeployed.getDeployable().getType().getDescriptor();
        Descriptor newDeployableDesc = newDeployable.getType().getDescriptor();

        for (PropertyDescriptor deployedPropDesc : deployedDesc.getPropertyDescriptors()) {
            String name = deployedPropDesc.getName();
            // Deployable and container are already set by createUpgradedDeployed. Placeholders are
            // handled by setUpgradedFilePlaceholders.
            if (name.equals("placeholders") || name.equals("deployable") || name.equals("container")) {
                continue;
            }

            // be pessimistic - assume a deployed property has not been changed, unless we can prove differently
            Object oldDeployedValue = deployedPropDesc.get(existingDeployed);

            PropertyDescriptor existingDeployablePropDesc = existingDeployableDesc.getPropertyDescriptor(name);
            Object oldDeployableValue = null;
            if (existingDeployablePropDesc != null) {
                oldDeployableValue = existingDeployablePropDesc.get(existingDeployed.getDeployable());
            }

            PropertyDescriptor newDeployablePropDesc = newDeployableDesc.getPropertyDescriptor(name);
            Object newDeployableValue = null;
            if (newDeployablePropDesc != null) {
                newDeployableValue = newDeployablePropDesc.get(newDeployable);
            }

            // Default: keep the old Deployed value, both when no branch below applies and when its
            // dictionary resolution fails.
            Object valueToSet = oldDeployedValue;
            PropertyDescriptor valueToSetPropDesc = deployedPropDesc;

            // Branch order matters: a placeholder in the old package value wins over the other
            // rules. The new package value is then taken even when it is null.
            if (oldDeployableValue != null && MustachePlaceholderScanner.hasPlaceholders(oldDeployableValue.toString())) {
                //use new dar value for all deployable properties with value with a placeholder
                //we can't take into account runtime placeholders i.e. from a dictionary so we will try our best.
                valueToSet = newDeployableValue;
                valueToSetPropDesc = newDeployablePropDesc;
            } else if (oldDeployableValue == null && newDeployableValue != null) {
                // a value was added to the new package, set it into the Deployed as well
                valueToSet = newDeployableValue;
                valueToSetPropDesc = newDeployablePropDesc;
            } else if (oldDeployableValue != null) {
                //first we are going to convert the old deployable value to the type of the deployed and then compare this with the old deployed value
                Object resolvedOldDeployableValue = convertIfNeeded(oldDeployableValue, existingDeployablePropDesc, deployedPropDesc);
                // Compared by toString, so types may differ. Example: old package "8080" against a
                // deployed Integer 8080 counts as unchanged, and the new package value is taken.
                // If the deployed value was edited to 9090, it is kept.
                if (oldDeployedValue != null && resolvedOldDeployableValue.toString().equals(oldDeployedValue.toString())) {
                    // the property has a value from the Deployable and was not manually changed in the Deployed, we can safely update it with the new Deployable value
                    valueToSet = newDeployableValue;
                    valueToSetPropDesc = newDeployablePropDesc;
                }
            }// else leave the value of the deployed untouched

            try {
                valueToSet = dictionary.resolve(valueToSet, valueToSetPropDesc);
                valueToSet = convertIfNeeded(valueToSet, valueToSetPropDesc, deployedPropDesc);
            } catch (DictionaryValueException exc) {
                // Falls back to the old Deployed value, unresolved and unconverted.
                valueToSet = oldDeployedValue;
                logger.info("Could not resolve dictionary keys for property " + deployedPropDesc  + " of " + upgradedDeployed +
                        ". Property will be set to old value.");
                logger.trace("Exception was: ", exc);
            }

            // A failing set leaves this property empty and is logged with the exception. The loop
            // still continues with the next property.
            try {
                deployedPropDesc.set(upgradedDeployed, valueToSet);
            } catch (RuntimeException exc) {
                logger.error("Could not convert (resolved) value to correct type for property " +
                        deployedPropDesc + " of " + upgradedDeployed + ". Property will be left empty.", exc);
            }
        }
    }

    /**
     * Conversion rules: null passes through. String ids become CIs read from the repository; a set
     * of ids becomes a HashSet, losing order and collapsing duplicates, and a list keeps order.
     * Any value headed for a STRING property, and any StringValue, becomes its toString.
     */
    private Object convertIfNeeded(Object valueToSet, PropertyDescriptor deployablePropDesc, PropertyDescriptor deployedPropDesc) {
        if (valueToSet == null) {
            return valueToSet;
        }
        if (optionalKind(deployablePropDesc, PropertyKind.STRING) && deployedPropDesc.getKind() == PropertyKind.CI) {
            return this.repository.read(valueToSet.toString());
        }
        if (optionalKind(deployablePropDesc, PropertyKind.SET_OF_STRING) && deployedPropDesc.getKind() == PropertyKind.SET_OF_CI) {
            return Sets.newHashSet(getCollectionOfCis(valueToSet));
        }
        if (optionalKind(deployablePropDesc, PropertyKind.LIST_OF_STRING) && deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI) {
            return Lists.newArrayList(getCollectionOfCis(valueToSet));
        }
        if (deployedPropDesc.getKind() == PropertyKind.STRING) {
            if (valueToSet instanceof EncryptedStringValue && !deployedPropDesc.isPassword()) {
                // Only a warning: the value is still turned into plain text below.
                logger.warn("Going to write a Encrypted value as plaintext in [{}], as it is not a password field.", deployedPropDesc);
            }

            //Really? Just call toString() on it? should be fixed

            return valueToSet.toString();
        }
        if(valueToSet instanceof StringValue){
            return valueToSet.toString();
        }
        return valueToSet;
    }

    /**
     * A null descriptor, as for dictionary-only values, matches every kind.
     */
    private boolean optionalKind(PropertyDescriptor deployablePropDesc, PropertyKind kind) {
        return deployablePropDesc == null ||deployablePropDesc.getKind() == kind;
    }

    private Collection<ConfigurationItem> getCollectionOfCis(Object valueToSet) {
        Collection<ConfigurationItem> cis = Lists.newArrayList();
        // Each element must be a String holding a repository id. Every element costs one
        // repository read.
        for (String s : (Collection<String>) valueToSet) {
            cis.add(repository.read(s));
        }
        return cis;
    }

    /**
     * Set the upgrade file placeholders of <code>upgradedDeployed</code>:
     *   1) for each scanned file placeholder value that can be resolved using the <code>dictionary</code>, take
     *      the resolved value
     *   2) if a file placeholder has no resolved value AND old Deployed contains a value for this placeholder,
     *      we copy the old Deployed placeholder value
     */
    private void setUpgradedFilePlaceholders(Deployed<?,?> upgradedDeployed, Deployable newDeployable, Deployed<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {
        Descriptor deployedDesc = DescriptorRegistry.getDescriptor(upgradedDeployed.getType());
        Descriptor deployableDesc = DescriptorRegistry.getDescriptor(newDeployable.getType());

        PropertyDescriptor deployedPlaceholdersDesc = deployedDesc.getPropertyDescriptor("placeholders");
        if (deployedPlaceholdersDesc != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> existingDeployedPlaceholders = (Map<String, String>) deployedPlaceholdersDesc.get(existingDeployed);

            // only the new deployable can contain new placeholders, but use the old deployed to get the fallback values
            @SuppressWarnings("unchecked")
            Set<String> newDeployablePlaceholders = (Set<String>) deployableDesc.getPropertyDescriptor("placeholders").get(newDeployable);

            deployedPlaceholdersDesc.set(upgradedDeployed, resolveFilePlaceholders(existingDeployedPlaceholders, newDeployablePlaceholders, dictionary));
        }
    }

    /**
     * Given the placeholders of the old Deployed and the placeholders of the new Deployable,
     * resolve the Map of placeholder values for a new Deployment.
     * We must:
     *  - use old Deployed values when the dictionary cannot resolve a placeholder
     *  - NOT add placeholders that aren't in the new Deployable
     *  - add a placeholder value "" if a placeholder is neither resolved nor present in the old Deployed
     *
     * @param existingDeployedPlaceholders the Deployed/DeployedApplication placeholder values
     * @param deployableFilePlaceholders the set of file placeholders found scanned in the Deployable/Application.
     * @param dictionary the dictionary used to resolve/override placeholders.
     * @return the new deployed placeholders given the deployable
     */
    private MapStringStringView resolveFilePlaceholders(Map<String, String> existingDeployedPlaceholders, Set<String> deployableFilePlaceholders, ConsolidatedDictionary dictionary) {
        MapStringStringView newDeployedPlaceholders = new MapStringStringView();
        // Only the new deployable's placeholders are emitted. Example: deployable {A, B},
        // dictionary resolves A=1, old Deployed {B:"x", C:"y"}. The result is {A:1, B:"x"}, and C
        // is dropped.
        for (String deployableFilePlaceholder : deployableFilePlaceholders) {
            StringValue placeholderValue = dictionary.resolveScannedPlaceholder(deployableFilePlaceholder);
            // Null means the dictionary could not resolve this placeholder.
            if (placeholderValue == null) {
                if (existingDeployedPlaceholders.containsKey(deployableFilePlaceholder)) {
                    placeholderValue = new StringValue(existingDeployedPlaceholders.get(deployableFilePlaceholder));
                }
                else {
                    placeholderValue = new StringValue("");
                }
            }
            newDeployedPlaceholders.put(deployableFilePlaceholder, placeholderValue);
        }
        return newDeployedPlaceholders;
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployedGenerator.class);

}
