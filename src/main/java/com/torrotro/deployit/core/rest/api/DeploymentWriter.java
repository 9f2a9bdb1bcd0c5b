/*
 * Builds Deployment DTOs and flattens deployed items. createDeployment gives each deployment a
 * random ID, an empty list of required deployments, and the IDs of the version's deployables and
 * of the environment's members, each list sorted by ID. convertDeployeds returns the given
 * deployeds followed by every embedded deployed reached recursively through containment
 * properties.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeploymentWriter {

    /**
     * The deployment keeps the passed application object. Deployables come from its version and
     * containers from its environment's members, each converted with DtoReader.ciToCiId.
     */
    static Deployment createDeployment(DeployedApplication deployedApplication, Deployment.DeploymentType type) {
        Deployment deployment = new Deployment();

        deployment.setId("deployment-" + UUID.randomUUID().toString());
        deployment.setDeploymentType(type);

        deployment.setDeployedApplication(deployedApplication);

        // Starts as an empty, mutable list; nothing here adds to it.
        List<Deployment> requiredDeployments = Lists.newArrayList();
        deployment.setRequiredDeployments(requiredDeployments);

        List<ConfigurationItemId> deployedApplicationDeployables = Lists.newArrayList(Iterables.transform(deployedApplication.getVersion().getDeployables(), DtoReader.ciToCiId::apply));
        deployment.setDeployables(sort(deployedApplicationDeployables));

        deployment.setContainers(sort(Lists.newArrayList(Iterables.transform(deployedApplication.getEnvironment().getMembers(), DtoReader.ciToCiId::apply))));
        return deployment;

    }

    /**
     * Sorts in place by ID string and returns the same list; for example, IDs b then a come back
     * as a then b.
     */
    private static List<ConfigurationItemId> sort(List<ConfigurationItemId> toBeSorted) {
        Collections.sort(toBeSorted, (o1, o2) -> o1.getId().compareTo(o2.getId()));
        return toBeSorted;
    }


    /**
     * Output order is all given deployeds first, then embedded ones depth-first with children
     * before their parent; for example, A holding B holding C yields A, C, B. The input list
     * itself is not modified.
     */
    static List<ConfigurationItem> convertDeployeds(List<Deployed> initialDeployeds) {
        List<ConfigurationItem> deployeds = Lists.newArrayList();
        deployeds.addAll(initialDeployeds);

        // Recursively add any embedded deployeds
        for (ConfigurationItem deployed : initialDeployeds) {
            addEmbeddeds(deployed, deployeds);
        }

        return deployeds;
    }

    /**
     * Reads only properties accepted by isEmbeddedDeployedProperty and casts each property's value
     * to a collection of CIs.
     */
    private static void addEmbeddeds(ConfigurationItem deployed, List<ConfigurationItem> collector) {
        FluentIterable<PropertyDescriptor> propertyDescriptors = FluentIterable.from(deployed.getType().getDescriptor().getPropertyDescriptors()).filter(DeploymentWriter::isEmbeddedDeployedProperty);

        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            @SuppressWarnings("unchecked")
            Collection<ConfigurationItem> c = (Collection<ConfigurationItem>) propertyDescriptor.get(deployed);

            for (ConfigurationItem configurationItem : c) {
                addEmbeddeds(configurationItem, collector);
            }

            collector.addAll(c);
        }
    }

    /**
     * A property counts only if it is a containment, is a set or list of CIs, and refers to
     * EmbeddedDeployed or a subtype of it.
     */
    private static boolean isEmbeddedDeployedProperty(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.isAsContainment() &&
                (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI || propertyDescriptor.getKind()
                        == PropertyKind.LIST_OF_CI) && propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
    }
}
