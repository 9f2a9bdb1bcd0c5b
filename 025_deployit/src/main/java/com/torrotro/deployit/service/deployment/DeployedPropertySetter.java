/*
 * Copies values onto a deployed or a deployed application from the CI it was built from, while the
 * injected AbstractPropertySetter performs each individual copy once this class has paired a
 * target descriptor with a source descriptor. For an embedded-deployed container, containment
 * collections of embedded deployeds are rebuilt from the source's embedded deployables, and each
 * new child is filled through the same method recursively; other properties are copied from the
 * current and previous deployables. For a deployed application the source is the package version,
 * and package properties count only if the application has a property of the same name.
 */
package com.torrotro.deployit.service.deployment;

import ai.digital.deploy.core.common.TypeCalculator;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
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
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.DictionaryValueException;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployedPropertySetter {

    private final TypeCalculator calculator = new TypeCalculator();

    /**
     * Receives every target/source descriptor pair; this class decides only which pair and which
     * current and previous objects to pass on.
     */
    private final AbstractPropertySetter propertySetter;

    private static final Logger logger = LoggerFactory.getLogger(DeployedPropertySetter.class);


    public DeployedPropertySetter(AbstractPropertySetter propertySetter) {
        this.propertySetter = propertySetter;
    }

    /**
     * A non-null previousDeployed marks an upgrade and must have exactly the same type, or the
     * argument check fails before any property is set. Deployed-specific properties are never
     * touched here, and embedded collections are always regenerated without looking at
     * previousDeployed.
     */
    void setProperties(EmbeddedDeployedContainer<?, ?> deployed, EmbeddedDeployedContainer<?, ?> previousDeployed, ConsolidatedDictionary dictionary) {
        Checks.checkArgument(previousDeployed == null || deployed.getType().equals(previousDeployed.getType()),
                "New and existing target types should be equal when upgrading (%s)", deployed.getType());
        for (PropertyDescriptor deployedPropDesc : deployed.getType().getDescriptor().getPropertyDescriptors()) {
            if (deployedPropDesc.isDeployedSpecific()) {
                continue;
            }
            if (isEmbeddedProperty(deployedPropDesc)) {
                generateEmbeddeds(deployed, deployedPropDesc, dictionary);
            } else {
                ConfigurationItem currentDeployable = deployed.getDeployable();
                // Null on a first deployment, so the setter then receives no previous source.
                ConfigurationItem previousDeployable = previousDeployed == null ? null : previousDeployed.getDeployable();
                setProperty(deployed, previousDeployed, currentDeployable, previousDeployable, dictionary, deployedPropDesc);
            }
        }
    }

    /**
     * Both streams end up carrying descriptors of the deployed application type, because package
     * descriptors are swapped for the application's same-named descriptor; collecting into a set
     * then drops a descriptor produced by both streams when the two are equal, so that property is
     * set once.
     */
    void setProperties(DeployedApplication currentDeployedApp, DeployedApplication existingDeployedApp, ConsolidatedDictionary dictionary) {
        ConfigurationItem currentPackage = currentDeployedApp.getVersion();

        Stream<PropertyDescriptor> deployedAppPd = currentDeployedApp.getType().getDescriptor()
            .getPropertyDescriptors().stream()
            .filter((pd -> !pd.isDeployedSpecific()));

        Stream<PropertyDescriptor> packagePd = currentPackage.getType().getDescriptor()
            .getPropertyDescriptors().stream()
                // only add the property from package when it exists on the deployed app
            .filter((pd -> currentDeployedApp.hasProperty(pd.getName())))
                // make sure to overwrite with descriptors from the deployed app
            .map(pd -> currentDeployedApp.getType().getDescriptor().getPropertyDescriptor(pd.getName()));

        // Null when no deployed application exists yet.
        ConfigurationItem previousPackage = existingDeployedApp == null ? null : existingDeployedApp.getVersion();

        Stream.concat(deployedAppPd, packagePd)
                .collect(Collectors.toSet())
                .forEach(pd -> setProperty(currentDeployedApp, existingDeployedApp, currentPackage, previousPackage, dictionary, pd));
    }

    /**
     * Picks the source descriptor by name: for a Container target fed from a DeployableContainer,
     * target "tags" is read from source "containerTags"; otherwise a same-named source property is
     * used. If the source lacks the name, null is passed as the source descriptor, e.g. a target
     * property "port" when the deployable has no "port".
     */
    private void setProperty(ConfigurationItem currentTarget,
                                  ConfigurationItem previousTarget,
                                  ConfigurationItem currentSource,
                                  ConfigurationItem previousSource,
                                  ConsolidatedDictionary dictionary, PropertyDescriptor targetPropertyDescriptor) {
        logger.trace("Going to set property {} of currentTarget {}", targetPropertyDescriptor.getFqn(), currentTarget);

        PropertyDescriptor sourcePropertyDescriptor = null;
        if ( currentTarget instanceof Container && targetPropertyDescriptor.getName().equals("tags") &&
                currentSource instanceof DeployableContainer) {
            sourcePropertyDescriptor = currentSource.getType().getDescriptor().getPropertyDescriptor("containerTags");
        } else if (currentSource.hasProperty(targetPropertyDescriptor.getName())) {
            sourcePropertyDescriptor = currentSource.getType().getDescriptor().getPropertyDescriptor(targetPropertyDescriptor.getName());
        }
        propertySetter.setProperty(currentTarget, previousTarget, currentSource, previousSource, dictionary, targetPropertyDescriptor, sourcePropertyDescriptor);
    }


    /**
     * Builds a fresh collection of embedded deployeds for one containment property and assigns it
     * at the end, replacing whatever the property held. Each embedded deployable must map to at
     * most one deployed type that is also an instance of the property's referenced type: none
     * skips that deployable with an info log, and two or more abort with
     * IncorrectArgumentException.
     */
    @SuppressWarnings("unchecked")
    private void generateEmbeddeds(EmbeddedDeployedContainer<?, ?> deployed, PropertyDescriptor deployedPropDesc, ConsolidatedDictionary dictionary) {
        ConfigurationItem deployable = deployed.getDeployable();
        String name = deployedPropDesc.getName();
        // LIST_OF_CI keeps the source iteration order; SET_OF_CI uses a hash set with no defined
        // order.
        Collection<EmbeddedDeployed<?, ?>> embeddedDeployeds = deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI ? Lists.<EmbeddedDeployed<?, ?>>newArrayList() : Sets.<EmbeddedDeployed<?, ?>>newHashSet();

        PropertyDescriptor deployableProperty = deployable.getType().getDescriptor().getPropertyDescriptor(name);
        // Returning here skips the final set, so the target property keeps its current value.
        if (deployableProperty == null) {
            logger.info("Deployed [{}] has embedded deployeds in property [{}] but source [{}] has no such property.", deployed.getId(), deployedPropDesc.getFqn(), deployable.getId());
            return;
        }
        Collection<EmbeddedDeployable> embeddedDeployables = (Collection<EmbeddedDeployable>) deployableProperty.get(deployable);
        for (EmbeddedDeployable embeddedDeployable : embeddedDeployables) {
            List<Type> embeddedDeployedTypes = calculator.findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(embeddedDeployable
                    .getType(), deployed.getType());
            Collection<Type> filtered = Collections2.filter(embeddedDeployedTypes,
                    input -> input.instanceOf(deployedPropDesc.getReferencedType()));

            if (filtered.isEmpty()) {
                logger.info("Not found a matching EmbeddedDeployed type for [{}] and [{}]", embeddedDeployable
                        .getType(), deployed.getType());
                continue;
            }
            if (filtered.size() > 1) {
                logger.error("Found more than 1 ({}) compatible EmbeddedDeployed type for [{}] and [{}]", filtered,
                             embeddedDeployable.getType(), deployed.getType());
                throw new Checks.IncorrectArgumentException(
                        "Found more than 1 (%s) compatible EmbeddedDeployed type for [%s] and [%s]", filtered,
                        embeddedDeployable.getType(), deployed.getType());
            }

            Type embeddedDeployedType = filtered.iterator().next();
            // The id is built by IdGenerator from the parent deployed and the embedded
            // deployable's id; deployable and container are linked before the name is resolved and
            // before the child's own properties are set.
            EmbeddedDeployed embeddedDeployed = (EmbeddedDeployed) embeddedDeployedType.getDescriptor().newInstance(
                    IdGenerator.generateId(deployed, embeddedDeployable.getId()));
            embeddedDeployed.setDeployable(embeddedDeployable);
            embeddedDeployed.setContainer(deployed);
            // Only names containing mustache placeholders are resolved; a dictionary failure is
            // rethrown as IncorrectDeployedException naming the embedded deployable.
            if (MustachePlaceholderScanner.hasPlaceholders(embeddedDeployed.getName())) {
                try {
                    dictionary.resolveDeployedName(embeddedDeployed);
                } catch (DictionaryValueException e) {
                    throw new DeployedApplicationFactory.IncorrectDeployedException(e,"Couldn't generate name for target from [%s]", embeddedDeployable.getId());
                }
            }
            embeddedDeployeds.add(embeddedDeployed);
            // Recursing with no previous deployed fills the child and builds any nested embedded
            // collections depth-first, before the parent's collection is assigned.
            setProperties(embeddedDeployed, null, dictionary);
        }
        deployedPropDesc.set(deployed, embeddedDeployeds);
    }


    /**
     * All three tests must hold; e.g. a SET_OF_CI containment property referencing a type that is
     * not a subtype of EmbeddedDeployed is copied as an ordinary property instead.
     */
    private boolean isEmbeddedProperty(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.isAsContainment()
                && (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI)
                && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
    }
}
