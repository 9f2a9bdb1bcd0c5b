/*
 * Fills newly generated deployeds and deployed applications with property values from their
 * deployable or package, and builds embedded deployeds. For a deployed container, each property
 * that is not deployed-specific is handled in one of two ways. An embedded collection is filled by
 * generateEmbeddeds, which creates one embedded deployed per matching embedded deployable and
 * recurses into setProperties for it. A plain property goes through setProperty, which finds the
 * matching source descriptor and hands everything, including the previous target and source, to
 * the AbstractPropertySetter.
 */
package com.torrotro.deployit.service.deployment;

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

    private final TypeCalculator calculator;
    private final AbstractPropertySetter propertySetter;

    private static final Logger logger = LoggerFactory.getLogger(DeployedPropertySetter.class);

    public DeployedPropertySetter(TypeCalculator calculator, AbstractPropertySetter propertySetter) {
        this.calculator = calculator;
        this.propertySetter = propertySetter;
    }

    void setProperties(EmbeddedDeployedContainer<?, ?> deployed, EmbeddedDeployedContainer<?, ?> previousDeployed, ConsolidatedDictionary dictionary) {
        // On upgrade the previous deployed must have exactly the new one's type. With no previous
        // deployed, as on a first deployment, the check passes.
        Checks.checkArgument(previousDeployed == null || deployed.getType().equals(previousDeployed.getType()), "New and existing target types should be equal when upgrading (%s)", deployed.getType());
        for (PropertyDescriptor deployedPropDesc : deployed.getType().getDescriptor().getPropertyDescriptors()) {
            // Deployed-specific properties are skipped here
            if (deployedPropDesc.isDeployedSpecific()) {
                continue;
            }

            if (isEmbeddedProperty(deployedPropDesc)) {
                //special handling of embedded properties
                generateEmbeddeds(deployed, deployedPropDesc, dictionary);
            } else {
                ConfigurationItem currentDeployable = deployed.getDeployable();
                ConfigurationItem previousDeployable = (previousDeployed == null) ? null : previousDeployed.getDeployable();
                setProperty(deployed, previousDeployed, currentDeployable, previousDeployable, dictionary, deployedPropDesc);
            }
        }
    }


    /**
     * Properties come from two streams: the deployed application's own properties that are not
     * deployed-specific, and the deployed application's descriptors for each package property it
     * also has. Collecting into a set drops descriptors that compare equal before any property is
     * set.
     */
    void setProperties(DeployedApplication currentDeployedApp, DeployedApplication existingDeployedApp, ConsolidatedDictionary dictionary) {
        ConfigurationItem currentPackage = currentDeployedApp.getVersion();
        Stream<PropertyDescriptor> deployedAppPd = currentDeployedApp.getType().getDescriptor().getPropertyDescriptors().stream().filter(pd -> !pd.isDeployedSpecific());
        Stream<PropertyDescriptor> packagePd = currentPackage.getType().getDescriptor().getPropertyDescriptors().stream()
                .filter(pd -> currentDeployedApp.hasProperty(pd.getName()))
                .map(pd -> currentDeployedApp.getType().getDescriptor().getPropertyDescriptor(pd.getName()));

        // With no existing deployed application, both the previous target and the previous source
        // passed to the setter are null.
        ConfigurationItem previousPackage = (existingDeployedApp == null) ? null : existingDeployedApp.getVersion();
        Stream.concat(deployedAppPd, packagePd).collect(Collectors.toSet())
                .forEach(pd -> setProperty(currentDeployedApp, existingDeployedApp, currentPackage, previousPackage, dictionary, pd));
    }

    private void setProperty(ConfigurationItem currentTarget, ConfigurationItem previousTarget, ConfigurationItem currentSource, ConfigurationItem previousSource, ConsolidatedDictionary dictionary, PropertyDescriptor targetPropertyDescriptor) {
        logger.trace("Going to set property {} of currentTarget {}", targetPropertyDescriptor.getFqn(), currentTarget);
        PropertyDescriptor sourcePropertyDescriptor = null;

        // A container target's tags come from the source's containerTags when the source is a
        // DeployableContainer, not from the source's tags. Otherwise a same-named source property
        // is used, and if there is none the setter receives a null source descriptor.
        if (currentTarget instanceof Container && targetPropertyDescriptor.getName().equals("tags") && currentSource instanceof DeployableContainer) {
            sourcePropertyDescriptor = currentSource.getType().getDescriptor().getPropertyDescriptor("containerTags");
        } else if (currentSource.hasProperty(targetPropertyDescriptor.getName())) {
            sourcePropertyDescriptor = currentSource.getType().getDescriptor().getPropertyDescriptor(targetPropertyDescriptor.getName());
        }

        propertySetter.setProperty(currentTarget, previousTarget, currentSource, previousSource, dictionary, targetPropertyDescriptor, sourcePropertyDescriptor);
    }

    private void generateEmbeddeds(EmbeddedDeployedContainer<?, ?> deployed, PropertyDescriptor deployedPropDesc, ConsolidatedDictionary dictionary) {
        ConfigurationItem deployable = deployed.getDeployable();
        String name = deployedPropDesc.getName();
        // A list-of-CI property keeps embedded deployeds in deployable order, while a set-of-CI
        // property collects them in a hash set.
        Collection<EmbeddedDeployed<?,?>> embeddedDeployeds = deployedPropDesc.getKind() == PropertyKind.LIST_OF_CI ? Lists.newArrayList() : Sets.newHashSet();
        PropertyDescriptor deployableProperty = deployable.getType().getDescriptor().getPropertyDescriptor(name);

        // If the deployable lacks the property, the event is logged and the deployed's embedded
        // property is left untouched.
        if (deployableProperty == null) {
            logger.info("Deployed [{}] has embedded deployeds in property [{}] but source [{}] has no such property.", deployed.getId(), deployedPropDesc.getFqn(), deployable.getId());
            return;
        }

        Collection<EmbeddedDeployable> embeddedDeployables = (Collection<EmbeddedDeployable>) deployableProperty.get(deployable);
        for (final EmbeddedDeployable embeddedDeployable : embeddedDeployables) {
            List<Type> embeddedDeployedTypes = calculator.findAllMostSpecificDeployedTypesForDeployableAndContainerTypes(embeddedDeployable.getType(), deployed.getType());
            // Candidates are narrowed to types that are instances of the property's referenced
            // type. Zero matches skips this embedded deployable. More than one match is ambiguous
            // and aborts the whole generation with an exception.
            Collection<Type> filtered = Collections2.filter(embeddedDeployedTypes, candidate -> candidate.instanceOf(deployedPropDesc.getReferencedType()));
            if (filtered.isEmpty()) {
                logger.info("Not found a matching EmbeddedDeployed type for [{}] and [{}]", embeddedDeployable.getType(), deployed.getType());
                continue;
            }
            if (filtered.size() > 1) {
                logger.error("Found more than 1 ({}) compatible EmbeddedDeployed type for [{}] and [{}]", filtered, embeddedDeployable.getType(), deployed.getType());
                throw new Checks.IncorrectArgumentException("Found more than 1 (%s) compatible EmbeddedDeployed type for [%s] and [%s]"
                        , filtered, embeddedDeployable.getType(), deployed.getType());
            }
            final Type embeddedDeployedType = filtered.iterator().next();
            EmbeddedDeployed embeddedDeployed = (EmbeddedDeployed) embeddedDeployedType
                    .getDescriptor().newInstance(IdGenerator.generateId(deployed, embeddedDeployable.getId()));
            embeddedDeployed.setDeployable(embeddedDeployable);
            embeddedDeployed.setContainer(deployed);
            // resolve the name if it contains a placeholder
            if (MustachePlaceholderScanner.hasPlaceholders(embeddedDeployed.getName())) {
                try {
                    dictionary.resolveDeployedName(embeddedDeployed);
                } catch (DictionaryValueException e) {
                    throw new DeployedApplicationFactory.IncorrectDeployedException(e, "Couldn't generate name for target from [%s]", embeddedDeployable.getId());
                }
            }
            embeddedDeployeds.add(embeddedDeployed);
            // The recursion passes no previous deployed, so embedded deployeds are always filled
            // as on a first deployment. Their own embedded properties are built the same way.
            setProperties(embeddedDeployed, null, dictionary);
        }
        // The new collection replaces the property's whole value, so embedded deployables that
        // matched no type leave no entry.
        deployedPropDesc.set(deployed, embeddedDeployeds);
    }

    private boolean isEmbeddedProperty(PropertyDescriptor propertyDescriptor) {
        // A property counts as embedded only if it is a containment holding a set or list of CIs
        // whose referenced type is a subtype of EmbeddedDeployed.
        return propertyDescriptor.isAsContainment() && (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI)
                && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
    }
}
