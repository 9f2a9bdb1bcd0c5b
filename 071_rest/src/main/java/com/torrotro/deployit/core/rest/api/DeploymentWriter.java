/*
 * Builds deployment DTOs from a deployed application and turns a split group of deployeds into one
 * flat list. createDeployment fills in a fresh random id, the type, and the application's
 * deployables and environment members as id lists sorted by id. convertDeployeds keeps deployeds
 * keyed true as they are and wraps those keyed false with a missing-deployable validation message.
 * It then appends every embedded deployed reachable through containment properties.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class DeploymentWriter {

	static Deployment createDeployment(final DeployedApplication deployedApplication, final Deployment.DeploymentType type) {
		final Deployment deployment = new Deployment();
		deployment.setId("deployment-" + UUID.randomUUID().toString());
		deployment.setDeploymentType(type);
		deployment.setDeployedApplication(deployedApplication);
		// Deployables and containers are reduced to ids and sorted, so their order follows the ids
		// rather than the source collections.
		deployment.setDeployables(sort(Lists.newArrayList(Iterables.transform(deployedApplication.getVersion().getDeployables(), DtoReader.ciToCiId))));
		deployment.setContainers(sort(Lists.newArrayList(Iterables.transform(deployedApplication.getEnvironment().getMembers(), DtoReader.ciToCiId))));
		return deployment;
	}

	/**
	 * Sorts in place and returns the same list; String.compareTo compares character by character,
	 * so "a/10" comes before "a/9".
	 */
	private static List<ConfigurationItemId> sort(List<ConfigurationItemId> toBeSorted){
		Collections.sort(toBeSorted, new Comparator<ConfigurationItemId>() {
			@Override
			public int compare(ConfigurationItemId o1, ConfigurationItemId o2) {
				return o1.getId().compareTo(o2.getId());
			}
		});
		return toBeSorted;
	}
	
	static List<ConfigurationItem> convertDeployeds(ListMultimap<Boolean, ConfigurationItem> initialDeployeds) {
		final List<ConfigurationItem> deployeds = Lists.newArrayList();
		deployeds.addAll(initialDeployeds.get(true));
		// Entries under false are not dropped: each one is wrapped and carries a validation
		// message on its source property.
		for (ConfigurationItem configurationItem : initialDeployeds.get(false)) {
			final ValidatedConfigurationItem vci = new ValidatedConfigurationItem(configurationItem);
			vci.getValidations().add(new ValidationMessage(configurationItem.getId(), "source", "The deployable for this deployed is missing from the package."));
			deployeds.add(vci);
		}

		// Embedded deployeds are read from the original items of both groups, not from the
		// wrappers, and are appended after all top-level deployeds.
		for (final ConfigurationItem deployed : initialDeployeds.values()) {
			addEmbeddeds(deployed, deployeds);
		}

		return deployeds;
	}

	/**
	 * Recurses depth-first: for each matching property, the descendants of the embedded items are
	 * added before the items themselves.
	 */
	private static void addEmbeddeds(final ConfigurationItem deployed, final List<ConfigurationItem> collector) {
		final FluentIterable<PropertyDescriptor> propertyDescriptors = FluentIterable.from(deployed.getType().getDescriptor().getPropertyDescriptors()).filter(new Predicate<PropertyDescriptor>() {
			@Override
			public boolean apply(final PropertyDescriptor input) {
				return isEmbeddedDeployedProperty(input);
			}
		});
		for (final PropertyDescriptor propertyDescriptor : propertyDescriptors) {
			final Collection<ConfigurationItem> c = (Collection<ConfigurationItem>) propertyDescriptor.get(deployed);
			for (ConfigurationItem configurationItem : c) {
				addEmbeddeds(configurationItem, collector);
			}
			collector.addAll(c);
		}
	}

	/**
	 * A property qualifies only if it is a containment set or list of CIs whose referenced type is
	 * EmbeddedDeployed or a subtype of it.
	 */
	private static boolean isEmbeddedDeployedProperty(final PropertyDescriptor propertyDescriptor) {
		return propertyDescriptor.isAsContainment() &&
				(propertyDescriptor.getKind() == PropertyKind.SET_OF_CI || propertyDescriptor.getKind() == PropertyKind.LIST_OF_CI) &&
				propertyDescriptor.getReferencedType().isSubTypeOf(Type.valueOf(EmbeddedDeployed.class));
	}
}
