/*
 * Copies values from a deployable (or an application's package) onto the deployed object generated
 * from it, placeholder dictionary included. One of two property-setter strategies is chosen once,
 * from server configuration, and does the per-property work. For deployeds with embedded
 * containment properties, new embedded deployeds are built from the deployable's embedded
 * deployables. Each one gets its properties through the same setProperties method, recursively.
 * Deployed applications take a separate path that merges the application's and the package's
 * property descriptors.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.DeployableContainer;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployable;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.deployment.setter.AbstractPropertySetter;
import com.torrotro.deployit.service.deployment.setter.DefaultPropertySetter;
import com.torrotro.deployit.service.deployment.setter.FallbackPropertySetter;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.DictionaryValueException;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeployedPropertySetter {
    private final TypeCalculator calculator;
    private final AbstractPropertySetter propertySetter;
    private static final Logger logger = LoggerFactory.getLogger(DeployedPropertySetter.class);

    @Autowired
    public DeployedPropertySetter(TypeCalculator calculator, ServerConfiguration serverConfiguration, DefaultPropertySetter defaultPropertySetter, FallbackPropertySetter fallbackPropertySetter) {
        this.calculator = calculator;
        // The strategy is fixed for this bean's lifetime: true selects the default setter, false
        // the fallback setter.
        this.propertySetter = (serverConfiguration.isServerMappingOverrideDeployedFieldsOnUpdate()) ? defaultPropertySetter : fallbackPropertySetter;
    }


    /**
     * Sets properties on deployed based on deployable properties. First scans present properties on the deployed. For
     * all non-null single properties attempts to get corresponding property on the package. If property is found -
     * tries to resolve placeholders on its value with provided
     * dictionary.
     *
     * @param deployed           deployed that will receive resolved properties
     * @param previousDeployed   previous deployed
     * @param previousDictionary dictionary with values to be used for placeholder resolution (could be empty, but not
     *                           null)
     */
    void setProperties(EmbeddedDeployedContainer<?, ?> deployed,
                       EmbeddedDeployedContainer<?, ?> previousDeployed,
                       ConsolidatedDictionary previousDictionary) {
        // Upgrading needs both deployeds to have the same type, because the previous deployed is
        // read using the new deployed's property descriptors; a null previousDeployed (fresh
        // deployment) skips the check.
        Checks.checkArgument(previousDeployed == null || deployed.getType().equals(previousDeployed.getType()), "New and existing target types should be equal when upgrading (%s)", deployed.getType());
        for (PropertyDescriptor deployedPropDesc : deployed.getType().getDescriptor().getPropertyDescriptors()) {
            // Deployed-specific properties have no counterpart on the deployable, so nothing is
            // copied into them.
            if (deployedPropDesc.isDeployedSpecific()) {
                continue;
            }
            if (isEmbeddedProperty(deployedPropDesc)) {
                // Embedded collections are rebuilt from the deployable rather than copied, and the
                // previous deployed plays no part in that.
                generateEmbeddeds(deployed, deployedPropDesc, previousDictionary);
                continue;
            }
            ConfigurationItem currentDeployable = deployed.getDeployable();
            // On a fresh deployment there is no previous deployable, and the setter strategy
            // receives null.
            ConfigurationItem previousDeployable = previousDeployed == null ? null : previousDeployed.getDeployable();
            setProperty(deployed, previousDeployed, currentDeployable, previousDeployable, previousDictionary, deployedPropDesc);
        }
    }

    void setProperties(DeployedApplication currentDeployedApp,
                       DeployedApplication existingDeployedApp,
                       ConsolidatedDictionary previousDictionary) {
        ConfigurationItem currentPackage = currentDeployedApp.getVersion();
        // Starts from every property the deployed application declares, apart from
        // deployed-specific ones.
        Stream<PropertyDescriptor> deployedAppPd = currentDeployedApp.getType().getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> !pd.isDeployedSpecific());
        // Adds package properties the deployed application also has, mapped to the application's
        // own descriptors. This path has no deployed-specific filter, so a deployed-specific
        // application property whose name also exists on the package is still set.
        Stream<PropertyDescriptor> packagePd = currentPackage.getType().getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> currentDeployedApp.hasProperty(pd.getName()))
                .map(pd -> currentDeployedApp.getType().getDescriptor().getPropertyDescriptor(pd.getName()));
        ConfigurationItem previousPackage = existingDeployedApp == null ? null : existingDeployedApp.getVersion();

        // Collecting into a set leaves one descriptor for a property found through both streams,
        // so each is set once. Iteration order is not defined.
        Stream.concat(deployedAppPd, packagePd)
                .collect(Collectors.toSet())
                .forEach(pd -> setProperty(currentDeployedApp, existingDeployedApp, currentPackage, previousPackage, previousDictionary, pd));
    }

    /**
     * Picks the source descriptor matching the target property and hands both to the configured
     * strategy. The source descriptor may be null when the source lacks the property.
     */
    private void setProperty(ConfigurationItem currentTarget,
                             ConfigurationItem previousTarget,
                             ConfigurationItem currentSource,
                             ConfigurationItem previousSource,
                             ConsolidatedDictionary previousDictionary,
                             PropertyDescriptor targetPropertyDescriptor) {
        logger.trace("Going to set property {} of currentTarget {}", targetPropertyDescriptor.getFqn(), currentTarget);
        PropertyDescriptor sourcePropertyDescriptor = null;
        // A container's "tags" are filled from a DeployableContainer's "containerTags". Example: a
        // Container target built from a DeployableContainer source reads containerTags, not tags.
        if (currentTarget instanceof Container && targetPropertyDescriptor.getName().equals("tags") && currentSource instanceof DeployableContainer) {
            sourcePropertyDescriptor = currentSource.getType().getDescriptor().getPropertyDescriptor("containerTags");
        } else if (currentSource.hasProperty(targetPropertyDescriptor.getName())) {
            sourcePropertyDescriptor = currentSource.getType().getDescriptor().getPropertyDescriptor(targetPropertyDescriptor.getName());
        } else {
            sourcePropertyDescriptor = null;
        }

        propertySetter.setProperty(currentTarget, previousTarget, currentSource, previousSource, previousDictionary, targetPropertyDescriptor, sourcePropertyDescriptor);
    }

    /**
     * Looks up embedded deployables from the deployable and tries to find a matching subtype of embedded deployed
     * to create for each of them.
     *
     * @param deployed class derived from {@link EmbeddedDeployedContainer} to generate embeddeds
     */
    private void generateEmbeddeds(EmbeddedDeployedContainer<?, ?> deployed,
                                   PropertyDescriptor deployedPropDesc,
                                   ConsolidatedDictionary previousDictionary) {
        ConfigurationItem deployable = deployed.getDeployable();
        String name = deployedPropDesc.getName();
        Collection<EmbeddedDeployed<?, ?>> embeddedDeployeds;
        // A LIST_OF_CI property keeps the deployable's order in an ArrayList; a SET_OF_CI property
        // gets a HashSet.
        if (deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI) {
            embeddedDeployeds = Lists.newArrayList();
        } else {
            embeddedDeployeds = Sets.newHashSet();
        }

        PropertyDescriptor deployableProperty = deployable.getType().getDescriptor().getPropertyDescriptor(name);
        // Returns before the final set call, so in this case the deployed's embedded property is
        // left as it was.
        if (deployableProperty == null) {
            logger.info("Deployed [{}] has embedded deployeds in property [{}] but source [{}] has no such property.", deployed.getId(), deployedPropDesc.getFqn(), deployable.getId());
            return;
        }

        Collection<EmbeddedDeployable> embeddedDeployables = (Collection) deployableProperty.get(deployable);
        for (EmbeddedDeployable embeddedDeployable : embeddedDeployables) {
            // Candidates are the most specific deployed types for this embedded deployable with
            // the parent deployed acting as container. Only candidates of the property's
            // referenced type are kept.
            List<Type> embeddedDeployedTypes = calculator.findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(embeddedDeployable.getType(), deployed.getType());
            Collection<Type> filtered = Collections2.filter(embeddedDeployedTypes, type -> type.instanceOf(deployedPropDesc.getReferencedType()));
            // No match skips just this embedded deployable; the other ones are still generated.
            if (filtered.isEmpty()) {
                logger.info("Not found a matching EmbeddedDeployed type for [{}] and [{}]", embeddedDeployable.getType(), deployed.getType());
                continue;
            }
            // More than one match is ambiguous and aborts the whole generation with an exception.
            if (filtered.size() > 1) {
                logger.error("Found more than 1 ({}) compatible EmbeddedDeployed type for [{}] and [{}]", filtered, embeddedDeployable.getType(), deployed.getType());
                throw new Checks.IncorrectArgumentException("Found more than 1 (%s) compatible EmbeddedDeployed type for [%s] and [%s]", filtered, embeddedDeployable.getType(), deployed.getType());
            }

            Type embeddedDeployedType = filtered.iterator().next();
            // The new id is built from the parent deployed and the embedded deployable's id.
            EmbeddedDeployed embeddedDeployed = (EmbeddedDeployed) embeddedDeployedType.getDescriptor().newInstance(IdGenerator.generateId(deployed, embeddedDeployable.getId()));
            embeddedDeployed.setDeployable(embeddedDeployable);
            // The parent deployed serves as the container of the embedded deployed.
            embeddedDeployed.setContainer(deployed);
            // Only names containing mustache placeholders are resolved; a dictionary failure is
            // wrapped as an IncorrectDeployedException naming the embedded deployable.
            if (MustachePlaceholderScanner.hasPlaceholders(embeddedDeployed.getName())) {
                try {
                    previousDictionary.resolveDeployedName(embeddedDeployed);
                } catch (DictionaryValueException e) {
                    throw new DeployedApplicationFactory.IncorrectDeployedException(e, "Couldn't generate name for target from [%s]", embeddedDeployable.getId());
                }
            }
            embeddedDeployeds.add(embeddedDeployed);
            // The recursion fills the embedded deployed's own properties and any deeper embedded
            // collections. It passes no previous deployed, so embedded deployeds are always filled
            // as on a fresh deployment.
            setProperties(embeddedDeployed, null, previousDictionary);
        }

        // The complete new collection replaces the property's value.
        deployedPropDesc.set(deployed, embeddedDeployeds);
    }


    /**
     * Embedded properties need all three: containment, a set or list of CIs, and a referenced type
     * that is a subtype of EmbeddedDeployed.
     */
    private boolean isEmbeddedProperty(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.isAsContainment() &&
                (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) &&
                propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
    }

}
