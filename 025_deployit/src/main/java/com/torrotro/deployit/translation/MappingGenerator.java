/*
 * Builds mapping objects that pair deployment package members with environment members, either
 * fresh for an initial deployment or by carrying an existing deployment's mappings over to a new
 * package for an upgrade. For an initial deployment, every package member is tried against every
 * environment member. A mapping descriptor is chosen either as the first type match in the
 * repository or by a requested short name, then the mapping is instantiated, its label, source,
 * target and placeholders are written reflectively, and postInit runs. For an upgrade, each old
 * mapping's source is looked up by similarity in the new package, the mapping is bean-copied, its
 * placeholders are merged and its CI-valued properties are redirected to similar items in the new
 * package. All descriptor and type lookups go through the injected repository.
 */
package com.torrotro.deployit.translation;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.MappingInfo;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.MiddlewareResource;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyType;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.typedescriptor.ConfigurationItemTypeDescriptorRepository;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Generates {@link Mapping mappings} for the given {@link Deployment} and {@link DeploymentPackage}. The following rules will be applied to generate
 * mappings:
 * <ul>
 * <li>Mappings will be created for every member in the deployment package and every member in the target
 * {@link Environment}.</li>
 * <li>A mapping wil only be created if a subclass of {@link Mapping} is registered for the source/target combination.</li>
 * <li>If multiple matching mappings are registered, the first match found will be used.</li>
 * </ul>
 */
@Component
public class MappingGenerator {

	/**
	 * Field-injected by Spring; every public method reaches the repository, so the bean must be
	 * wired before use.
	 */
	@Autowired
	private ConfigurationItemTypeDescriptorRepository repository;

	/**
	 * Reflective handle to the private label of a configuration item, written directly on newly
	 * created mappings instead of going through a setter.
	 */
	private static Field labelField;

	/**
	 * Handles to the private source and target of a mapping, used only by createMapping.
	 */
	private static Field sourceField;

	private static Field targetField;

	static {
		// Resolved and made accessible once when the class loads; a renamed or inaccessible field
		// becomes an Error, so the class fails to initialise rather than failing on the first
		// mapping.
		try {
			labelField = BaseConfigurationItem.class.getDeclaredField("label");
			labelField.setAccessible(true);
			sourceField = Mapping.class.getDeclaredField("source");
			sourceField.setAccessible(true);
			targetField = Mapping.class.getDeclaredField("target");
			targetField.setAccessible(true);
		} catch (SecurityException e) {
			throw new Error(e);
		} catch (NoSuchFieldException e) {
			throw new Error(e);
		}
	}

	/**
	 * The transient Deployment gives each mapping's postInit access to the package, environment
	 * and generated label. The result concatenates per-member lists in package member order, and a
	 * null mappingType means the first matching descriptor is used for each pair.
	 */
	public List<MappingInfo> generateMappingsForInitialDeployment(DeploymentPackage pkg, Environment env, String mappingType) {
		Deployment deployment = new Deployment(pkg, env);
		deployment.setLabel(DeploymentService.generateDeploymentLabel(pkg, env));
		List<MappingInfo> initialMappings = Lists.newArrayList();

		for (Serializable eachPkgMember : pkg.getAllMembers()) {
			List<MappingInfo> mappingsInfo = createInitialMappings(deployment, eachPkgMember, mappingType);
			initialMappings.addAll(mappingsInfo);
		}

		return initialMappings;
	}

	/**
	 * Yields at most one MappingInfo per existing mapping. A DeployitException from any single
	 * mapping aborts the whole upgrade, so no partial list is returned.
	 */
	public List<MappingInfo> generateMappingsForUpgradeDeployment(Deployment d, DeploymentPackage newPkg) {
		List<MappingInfo> generatedMappingsForUpgrade = Lists.newArrayList();
		for (Mapping<?, ?> each : d.getMappings()) {
			MappingInfo generatedMappingForUpgrade = upgradeMapping(each, d, newPkg);
			if (generatedMappingForUpgrade != null) {
				generatedMappingsForUpgrade.add(generatedMappingForUpgrade);
			}
		}
		return generatedMappingsForUpgrade;
	}

	/**
	 * The flag is passed as true for every generated mapping, whereas an upgrade passes false when
	 * the old source has no similar item in the new package.
	 */
	private List<MappingInfo> createInitialMappings(Deployment deployment, Serializable pkgMember, String mappingType) {
		List<MappingInfo> mappingsCreated = Lists.newArrayList();
		for (Serializable eachEnvMember : deployment.getTarget().getMembers()) {
			ConfigurationItemDescriptor descriptor;
			// With no requested type, the whole repository is scanned; otherwise only the named
			// descriptor is checked, and pairs it cannot map produce no mapping.
			if (mappingType == null) {
				descriptor = findFirstMatchingMappingDescriptor(pkgMember, eachEnvMember);
			} else {
				descriptor = getDescriptorIfMappingIsCompatible(pkgMember, eachEnvMember, mappingType);
			}
			if (descriptor != null) {
				mappingsCreated.add(new MappingInfo(createMapping(deployment, pkgMember, eachEnvMember, descriptor), true));
			}
		}
		return mappingsCreated;
	}

	/**
	 * Matches on type names, including superclasses and interfaces, so a mapping declared for a
	 * supertype also applies to subclasses. Example: a member whose descriptor has superclass Y
	 * matches a mapping with source type Y. Descriptors are tried in repository order and the
	 * first match wins.
	 */
	private ConfigurationItemDescriptor findFirstMatchingMappingDescriptor(Serializable pkgMember, Serializable envMember) {
		List<String> allPkgMemberTypes = getAllTypes(pkgMember.getClass());
		List<String> allEnvMemberTypes = getAllTypes(envMember.getClass());
		for (ConfigurationItemDescriptor eachDescriptor : repository.getDescriptors()) {
			if (isMappingDescriptor(eachDescriptor)) {
				if (allPkgMemberTypes.contains(eachDescriptor.getMappingSourceType())
						&& allEnvMemberTypes.contains(eachDescriptor.getMappingTargetType())) {
					return eachDescriptor;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private ConfigurationItemDescriptor getDescriptorIfMappingIsCompatible(Serializable pkgMember, Serializable envMember, String mappingType) {
		// Both type lists are built before the null check, so an unregistered member class fails
		// in getAllTypes even when the short name is unknown.
		ConfigurationItemDescriptor descriptor = repository.getDescriptorByShortName(mappingType);
		List<String> allPkgMemberTypes = getAllTypes(pkgMember.getClass());
		List<String> allEnvMemberTypes = getAllTypes(envMember.getClass());
		if (descriptor != null && isMappingDescriptor(descriptor)) {
			if (allPkgMemberTypes.contains(descriptor.getMappingSourceType()) && allEnvMemberTypes.contains(descriptor.getMappingTargetType())) {
				return descriptor;
			}
		}
		return null;
	}
	
	/**
	 * Source and target are set before postInit so that postInit can use them and the deployment.
	 */
	private Mapping<?,?> createMapping(Deployment deployment, Serializable pkgMember, Serializable envMember, ConfigurationItemDescriptor descriptor) {
		Mapping<?,?> mapping = (Mapping<?, ?>) descriptor.newInstance();
		
		String mappingLabel = generateMappingLabel(pkgMember, envMember);
		ReflectionUtils.setField(labelField, mapping, mappingLabel);
		ReflectionUtils.setField(sourceField, mapping, pkgMember);
		ReflectionUtils.setField(targetField, mapping, envMember);
		
		// Only mapping types whose descriptor exposes a placeholders field receive a generated
		// list.
		if (descriptor.getPlaceholdersField() != null) {
			ReflectionUtils.setField(descriptor.getPlaceholdersField(), mapping, generatePlaceholders(pkgMember));
		}
		
		mapping.postInit(deployment);
		
		return mapping;
	}

	/**
	 * Turns each name in the member's "placeholders" set into a key with a null value. A member
	 * type without that property yields an empty list.
	 */
	private List<KeyValuePair> generatePlaceholders(Serializable pkgMember) {
		ConfigurationItemDescriptor descriptor = repository.getDescriptorForObject(pkgMember);
		ConfigurationItemPropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor("placeholders");
		List<KeyValuePair> placeholders = new ArrayList<KeyValuePair>();
		if (propertyDescriptor != null) {
			Set<String> placeholderSet = (Set<String>) propertyDescriptor.getPropertyValueFromConfigurationItem(pkgMember);
			for (String placeholder : placeholderSet) {
				placeholders.add(new KeyValuePair(placeholder, null));
			}
		}
		return placeholders;
	}

	/**
	 * Zero similar items keeps the old source and passes false. Exactly one moves the mapping onto
	 * that item and passes true. More than one is ambiguous and throws.
	 */
	private MappingInfo upgradeMapping(final Mapping<?, ?> mapping, Deployment d, DeploymentPackage pkg) {
		Serializable source = mapping.getSource();

		List<Serializable> similarObjects = findSimilarObject(pkg, source);
		if (similarObjects.size() == 0) {
			return new MappingInfo(cloneMappingForUpgrade(mapping, source, pkg, d.getSource()), false);
		} else if (similarObjects.size() == 1) {
			return new MappingInfo(cloneMappingForUpgrade(mapping, similarObjects.get(0), pkg, d.getSource()), true);
		} else {
			throw new DeployitException("Mapping " + mapping
					+ " could not be upgraded since multiple similar items were found with the same identifying property value");
		}
	}

	/**
	 * The clone is made by the no-arg constructor plus Spring's property copy, which copies bean
	 * properties by reference. Only the source and label are then reset; the target is kept. The
	 * descriptor of the mapping's class drives both later steps.
	 */
	private Mapping<?, ?> cloneMappingForUpgrade(Mapping<?, ?> mapping, Serializable newSource, DeploymentPackage newPkg, DeploymentPackage oldPkg) {
		@SuppressWarnings("unchecked")
		Mapping<Serializable, Serializable> clonedMapping = (Mapping<Serializable, Serializable>) BeanUtils.instantiate(mapping.getClass());
		ConfigurationItemDescriptor descriptor = repository.getDescriptorByClass(mapping.getClass());

		BeanUtils.copyProperties(mapping, clonedMapping);
		clonedMapping.setSource(newSource);
		clonedMapping.setLabel(generateMappingLabel(newSource, clonedMapping.getTarget()));

		cloneAndReplacePlaceholderFieldInMapping(newSource, clonedMapping, descriptor);
		replaceCiReferencesInMappingToReferToSimilarObjectsInNewDeploymentPackage(clonedMapping, descriptor, newPkg, oldPkg);

		return clonedMapping;
	}

	/**
	 * Starts from the new source's placeholder keys. Old values overwrite matching keys, a blank
	 * old value becomes "<empty>", and old keys absent from the new source are appended. Example:
	 * old [a=1, b=""] with new keys [b, c] gives [b=<empty>, c=null, a=1].
	 */
	private void cloneAndReplacePlaceholderFieldInMapping(Serializable newSource, Mapping<Serializable, Serializable> mapping, ConfigurationItemDescriptor descriptor) {
		Field placeholdersField = descriptor.getPlaceholdersField();
		if (placeholdersField != null) {
			try {
				List<KeyValuePair> newPlaceholders = generatePlaceholders(newSource);
				@SuppressWarnings("unchecked")
				List<KeyValuePair> oldPlaceholders = (List<KeyValuePair>) placeholdersField.get(mapping);
				for (KeyValuePair oldPlaceholder : oldPlaceholders) {
					KeyValuePair existingPlaceholder = getByKey(oldPlaceholder.getKey(), newPlaceholders);
					if (existingPlaceholder != null) {
						if (StringUtils.isBlank(oldPlaceholder.getValue())) {
							existingPlaceholder.setValue("<empty>");
						} else {
							existingPlaceholder.setValue(oldPlaceholder.getValue());
						}
					} else {
						newPlaceholders.add(oldPlaceholder);
					}

				}
				placeholdersField.set(mapping, newPlaceholders);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Ask Pieter", e);
			}
		}
	}

	/**
	 * Source and target are skipped because the source was already replaced and the target is kept
	 * unchanged. Only single-CI and set-of-CI properties can reference package items.
	 */
	private void replaceCiReferencesInMappingToReferToSimilarObjectsInNewDeploymentPackage(Mapping<?, ?> mapping, ConfigurationItemDescriptor descriptor,
			DeploymentPackage newPkg, DeploymentPackage oldPkg) {
		ConfigurationItemPropertyDescriptor[] propertyDescriptors = descriptor.getPropertyDescriptors();
		for (ConfigurationItemPropertyDescriptor propertyDescriptor : propertyDescriptors) {
			if (propertyDescriptor.getName().equals("source") || propertyDescriptor.getName().equals("target")) {
				continue;
			}

			if (propertyDescriptor.getType() == ConfigurationItemPropertyType.CI) {
				replaceCiPropertyInMappingWithSimilarObjectInNewPackage(mapping, newPkg, oldPkg, propertyDescriptor);
			} else if (propertyDescriptor.getType() == ConfigurationItemPropertyType.SET_OF_CIS) {
				replaceSetOfCisPropertyInMappingWithSimilarObjectsInNewPackage(mapping, newPkg, oldPkg, propertyDescriptor);
			}
		}
	}

	/**
	 * Only a value identical to an item of the old package is redirected, and references outside
	 * the old package stay as they are. If the new package has no similar item, findSimilarObject
	 * returns null and the property is set to null.
	 */
	private void replaceCiPropertyInMappingWithSimilarObjectInNewPackage(Mapping<?, ?> mapping, DeploymentPackage newPkg, DeploymentPackage oldPkg,
			ConfigurationItemPropertyDescriptor propertyDescriptor) {
		Object mappingPropertyValue = propertyDescriptor.getPropertyValueFromConfigurationItem(mapping);
		if (thereIsAnIdenticalObjectInOldDeploymentPackage(oldPkg, mappingPropertyValue)) {
			Serializable similarObjectInNewPkg = findSimilarObject(newPkg, mappingPropertyValue, mapping, propertyDescriptor.getName());
			propertyDescriptor.setPropertyValueInConfigurationItem(mapping, similarObjectInNewPkg);
		}
	}

	/**
	 * Checks middleware resources first, then deployable artifacts, and stops at the first
	 * identical item.
	 */
	private boolean thereIsAnIdenticalObjectInOldDeploymentPackage(DeploymentPackage pkg, Object serializableSource) {
		Serializable source = (Serializable) serializableSource;
		for (MiddlewareResource middlewareResource : pkg.getMiddlewareResources()) {
			if (ConfigurationItemReflectionUtils.isIdentical(middlewareResource, source)) {
				return true;
			}
		}

		for (DeployableArtifact each : pkg.getDeployableArtifacts()) {
			if (ConfigurationItemReflectionUtils.isIdentical(each, source)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a fresh set rather than editing the existing one. Items from the old package are
	 * swapped for their similar item or dropped when none exists, other items are kept, and a null
	 * set leaves the property untouched.
	 */
	private void replaceSetOfCisPropertyInMappingWithSimilarObjectsInNewPackage(Mapping<?, ?> mapping, DeploymentPackage newPkg, DeploymentPackage oldPkg,
			ConfigurationItemPropertyDescriptor propertyDescriptor) {
		@SuppressWarnings("unchecked")
		Set<Serializable> setOfCis = (Set<Serializable>) propertyDescriptor.getPropertyValueFromConfigurationItem(mapping);
		if (setOfCis == null) {
			return;
		}
		Set<Serializable> newSetOfCis = Sets.newHashSet();
		for (Serializable ci : setOfCis) {
			if (thereIsAnIdenticalObjectInOldDeploymentPackage(oldPkg, ci)) {
				Serializable similarObjectInNewPkg = findSimilarObject(newPkg, ci, mapping, propertyDescriptor.getName());
				if (similarObjectInNewPkg != null) {
					newSetOfCis.add(similarObjectInNewPkg);
				}
				// if there is no similar object in the new pkg for ci, don't
				// carry ci over to mapping in new deployment.
			} else {
				newSetOfCis.add(ci);
			}
		}
		propertyDescriptor.setPropertyValueInConfigurationItem(mapping, newSetOfCis);
	}

	/**
	 * Unlike upgradeMapping, zero matches yield null here. Several matches throw, naming the
	 * property so the ambiguous reference can be traced.
	 */
	private Serializable findSimilarObject(DeploymentPackage pkg, Object source, Mapping<?, ?> mapping, String mappingPropertyName) {
		List<Serializable> similarObjects = findSimilarObject(pkg, (Serializable) source);

		if (similarObjects.isEmpty()) {
			return null;
		} else if (similarObjects.size() == 1) {
			return similarObjects.get(0);
		}

		throw new DeployitException("Mapping " + mapping
				+ " could not be upgraded since multiple similar items were found with the same identifying property value for mapping property "
				+ mappingPropertyName);
	}

	/**
	 * Collects every similar item, middleware resources before deployable artifacts, and leaves it
	 * to callers to decide what a count of zero, one or more means.
	 */
	private List<Serializable> findSimilarObject(DeploymentPackage pkg, Serializable source) {
		List<Serializable> similarObjects = Lists.newArrayList();
		for (MiddlewareResource each : pkg.getMiddlewareResources()) {
			if (ConfigurationItemReflectionUtils.isSimilar(each, source)) {
				similarObjects.add(each);
			}
		}

		for (DeployableArtifact each : pkg.getDeployableArtifacts()) {
			if (ConfigurationItemReflectionUtils.isSimilar(each, source)) {
				similarObjects.add(each);
			}
		}
		return similarObjects;
	}
	

	/**
	 * Example: environment label "hostA" with identifying values "app" and "1.0" gives
	 * "hostA/app:1.0".
	 */
	private String generateMappingLabel(Serializable pkgMember, Serializable envMember) {
		String environmentMemberLabel = repository.getDescriptorForObject(envMember).getLabelValueFromConfigurationItem(envMember);
		return environmentMemberLabel + "/" + getIdentifier(pkgMember);
	}
	
	/**
	 * Joins non-null identifying values with ":", turning "/" into "_" so the identifier never
	 * contains the label separator. With no identifying value, it falls back to the last segment
	 * of the item's own label: "a/b/c" gives "c", and a label without "/" is used whole.
	 */
	private String getIdentifier(Serializable object) {
		StringBuilder builder = new StringBuilder();
		ConfigurationItemDescriptor descriptor = repository.getDescriptorForObject(object);
		for (ConfigurationItemPropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
			if (propertyDescriptor.isIdentifying()) {
				Object value = propertyDescriptor.getPropertyValueFromConfigurationItem(object);
				if (value != null) {
					if (builder.length() > 0) {
						builder.append(":");
					}
					builder.append(value.toString().replace('/', '_'));
				}
			}
		}
		if (builder.length() == 0) {
			String ciLabel = descriptor.getLabelValueFromConfigurationItem(object);
			builder.append(ciLabel.substring(ciLabel.lastIndexOf("/") + 1));
		}
		
		return builder.toString();
	}

	/**
	 * A descriptor counts as a mapping only if the Mapping class name is among its superclass
	 * names.
	 */
	private boolean isMappingDescriptor(ConfigurationItemDescriptor eachDescriptor) {
		return eachDescriptor.getSuperClasses().contains(Mapping.class.getName());
	}
	
	/**
	 * An unregistered class fails here with a NullPointerException carrying the class in its
	 * message.
	 */
	private List<String> getAllTypes(Class<?> clazz) {
		final ConfigurationItemDescriptor desc = repository.getDescriptorByClass(clazz);
		Preconditions.checkNotNull(desc, "Cannnot find descriptor for " + clazz);
		return getAllTypesForDescriptor(desc);
	}

	/**
	 * Lists the type itself, then its superclasses, then its interfaces other than Serializable;
	 * callers only test membership, so the order does not matter.
	 */
	private List<String> getAllTypesForDescriptor(ConfigurationItemDescriptor descriptor) {
		Preconditions.checkNotNull(descriptor);
		List<String> types = Lists.newArrayList();
		types.add(descriptor.getType());
		types.addAll(descriptor.getSuperClasses());
		types.addAll(descriptor.getInterfacesWithoutSerializable());
		return types;
	}

	/**
	 * Linear scan that returns the first entry with an equal key, or null if none has it.
	 */
	private KeyValuePair getByKey(String key, List<KeyValuePair> placeHolders) {
		for (KeyValuePair keyValuePair : placeHolders) {
			if (keyValuePair.getKey().equals(key)) {
				return keyValuePair;
			}
		}
		return null;
	}
}
