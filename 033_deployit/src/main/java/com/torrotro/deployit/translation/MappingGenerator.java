/*
 * Builds MappingInfo lists that pair deployment package members with environment members, using CI
 * type descriptors from the injected repository. For an initial deployment, every package member
 * is tried against every environment member, and a mapping descriptor is either picked
 * automatically or checked for compatibility when its short name is given. Each new mapping has
 * its label, source and target written through cached private fields, then its postInit is called.
 * For an upgrade, each existing mapping is cloned onto the one similar item in the new package, or
 * kept on its old source, and placeholder values are carried over by key.
 */
package com.torrotro.deployit.translation;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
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
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.typedescriptor.ConfigurationItemTypeDescriptorRepository;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class MappingGenerator {

    @Autowired
    private ConfigurationItemTypeDescriptorRepository repository;

    /**
     * Handles to private fields, resolved once in the static block so mappings can be filled
     * without setters.
     */
    private static Field labelField;

    private static Field sourceField;

    private static Field targetField;

    static{
        // If any of the three fields cannot be found the class fails to load with an Error, so
        // renaming those fields breaks every use of this generator.
        try{
            labelField = BaseConfigurationItem.class.getDeclaredField("label");
            labelField.setAccessible(true);

            sourceField = Mapping.class.getDeclaredField("source");
            sourceField.setAccessible(true);

            targetField = Mapping.class.getDeclaredField("target");
            targetField.setAccessible(true);
        } catch(SecurityException e) {
            throw new Error(e);
        } catch (NoSuchFieldException e) {
            throw new Error(e);
        }
    }

    /**
     * The Deployment built here supplies the mapping labels and is passed to each mapping's
     * postInit, but it is not returned. Results come grouped by package member, with environment
     * members in their own order inside each group. An empty package or an empty environment gives
     * an empty list.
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
     * Returns one entry per existing mapping, in the order of d.getMappings(). If any mapping
     * matches several items in the new package, the exception from upgradeMapping aborts the whole
     * upgrade.
     */
    public List<MappingInfo> generateMappingsForUpgradeDeployment(Deployment d, DeploymentPackage newPkg) {
        List<MappingInfo> generatedMappingsForUpgrade = Lists.newArrayList();

        for (Mapping<?, ?> each : d.getMappings()) {
            MappingInfo generatedMappingForUpgrade = upgradeMapping(each, newPkg);
            if (generatedMappingForUpgrade != null) {
                generatedMappingsForUpgrade.add(generatedMappingForUpgrade);
            }
        }

        return generatedMappingsForUpgrade;
    }

    /**
     * A null mappingType means the first matching mapping descriptor is chosen; otherwise only the
     * named type is tried. A pair that no descriptor fits yields no mapping rather than an error.
     * New mappings are flagged true.
     */
    private List<MappingInfo> createInitialMappings(Deployment deployment, Serializable pkgMember, String mappingType) {
        List<MappingInfo> mappingsCreated = Lists.newArrayList();
        for (Serializable eachEnvMember : deployment.getTarget().getMembers()) {
            ConfigurationItemDescriptor descriptor;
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
     * Matching uses full type lists (own type, superclasses, interfaces), so a descriptor whose
     * source type is a superclass of the package member still matches. The result depends on the
     * iteration order of repository.getDescriptors().
     */
    private ConfigurationItemDescriptor findFirstMatchingMappingDescriptor(Serializable pkgMember, Serializable envMember) {
        List<String> allPkgMemberTypes = getAllTypes(pkgMember.getClass());
        List<String> allEnvMemberTypes = getAllTypes(envMember.getClass());

        for (ConfigurationItemDescriptor eachDescriptor : repository.getDescriptors()) {
            if (isMappingDescriptor(eachDescriptor) &&
                    allPkgMemberTypes.contains(eachDescriptor.getMappingSourceType()) &&
                    allEnvMemberTypes.contains(eachDescriptor.getMappingTargetType())) {
                return eachDescriptor;
            }
        }
        return null;
    }
    
    /**
     * An unknown short name, a non-mapping descriptor, or incompatible source or target types all
     * give null, so that pair is skipped.
     */
    private ConfigurationItemDescriptor getDescriptorIfMappingIsCompatible(Serializable pkgMember, Serializable envMember, String mappingType) {
        ConfigurationItemDescriptor descriptor = repository.getDescriptorByShortName(mappingType);

        List<String> allPkgMemberTypes = getAllTypes(pkgMember.getClass());
        List<String> allEnvMemberTypes = getAllTypes(envMember.getClass());

        if((descriptor != null) &&
                isMappingDescriptor(descriptor) &&
                allPkgMemberTypes.contains(descriptor.getMappingSourceType()) &&
                allEnvMemberTypes.contains(descriptor.getMappingTargetType())) {
            return descriptor;
        } else {
            return null;
        }
    }

    /**
     * Label, source and target are set before postInit so that postInit can rely on them. A
     * placeholders field is filled only when the descriptor defines one.
     */
    private Mapping<?, ?> createMapping(Deployment deployment, Serializable pkgMember, Serializable envMember, ConfigurationItemDescriptor descriptor) {
        Mapping<?, ?> mapping = (Mapping<?, ?>) descriptor.newInstance();
        String mappingLabel = generateMappingLabel(pkgMember, envMember);
        ReflectionUtils.setField(labelField, mapping, mappingLabel);
        ReflectionUtils.setField(sourceField, mapping, pkgMember);
        ReflectionUtils.setField(targetField, mapping, envMember);

        if(descriptor.getPlaceholdersField() != null) {
            ReflectionUtils.setField(descriptor.getPlaceholdersField(), mapping, generatePlaceholders(pkgMember));
        } 

        mapping.postInit(deployment);
        return mapping;
    }

    /**
     * Each name in the package member's "placeholders" property becomes a key with a null value,
     * in the set's iteration order. If the member's type has no such property, the result is an
     * empty list.
     */
    @SuppressWarnings("unchecked")
    private List<KeyValuePair> generatePlaceholders(Serializable pkgMember) {
        ConfigurationItemDescriptor descriptor = repository.getDescriptorForObject(pkgMember);
        ConfigurationItemPropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor("placeholders");

        List<KeyValuePair> placeholders = new ArrayList<KeyValuePair>();
        if (propertyDescriptor != null) {
            Set<String> placeholderSet = (Set<String>) propertyDescriptor.getPropertyValueFromConfigurationItem(pkgMember);
            for(String placeholder : placeholderSet) {
                placeholders.add(new KeyValuePair(placeholder, null));
            }
        }

        return placeholders;
    }

    /**
     * The number of similar items decides the result. With zero, the clone stays on the old source
     * and is flagged false. With one, the clone moves to that item and is flagged true. With two
     * or more, a DeployitException is thrown.
     */
    private MappingInfo upgradeMapping(Mapping<?,?> mapping, DeploymentPackage pkg) {
        Serializable source = mapping.getSource();

        List<Serializable> similarObjects = findSimilarObject(pkg, source);
        if (similarObjects.size() == 0) {
            return new MappingInfo(cloneMapping(mapping, source), false);
        } else if (similarObjects.size() == 1) {
            return new MappingInfo(cloneMapping(mapping, similarObjects.get(0)), true);
        } else {
            throw new DeployitException("Mapping " + mapping + " could not be upgraded since multiple similar items were found with the same identifying property value");
        }
    }

    /**
     * BeanUtils.copyProperties copies bean property values by reference into a new instance of the
     * same class. Source and label are then replaced. Placeholder keys come from the new source,
     * and each keeps the old value for the same key. Keys that exist only in the old list are
     * dropped. Example: old {a=1, b=2} with a new source declaring {a, c} gives {a=1, c=null}.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Mapping<?, ?> cloneMapping(Mapping<?, ?> mapping, Serializable newSource) {
        Mapping<Serializable, Serializable> clonedMapping = (Mapping<Serializable, Serializable>) BeanUtils.instantiate(mapping.getClass());
        ConfigurationItemDescriptor descriptor = repository.getDescriptorByClass(mapping.getClass());
        
        BeanUtils.copyProperties(mapping, clonedMapping);
        clonedMapping.setSource(newSource);
        clonedMapping.setLabel(generateMappingLabel(newSource, clonedMapping.getTarget()));

        Field placeholdersField = descriptor.getPlaceholdersField();
        if(placeholdersField != null) {
            try {
                List<KeyValuePair> newPlaceholders = generatePlaceholders(newSource);
                List<KeyValuePair> placeholders = (List<KeyValuePair>) placeholdersField.get(clonedMapping);
                for(KeyValuePair newPlaceholder : newPlaceholders) {
                    KeyValuePair oldPlaceholder = getByKey(newPlaceholder.getKey(), placeholders);
                    if(oldPlaceholder != null) {
                        newPlaceholder.setValue(oldPlaceholder.getValue());
                    }
                }
                placeholdersField.set(clonedMapping, newPlaceholders);
            } catch(IllegalAccessException e) {
                throw new IllegalStateException("Ask Marten", e);
            }
        }

        return clonedMapping;
    }

    /**
     * Middleware resources are searched before deployable artifacts, and both lists are searched
     * in full, so every similar item counts toward the ambiguity check in upgradeMapping.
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
     * Example: an environment member labelled "Infra/host1" and a package member with identifier
     * "app:1.0" give "Infra/host1/app:1.0".
     */
    private String generateMappingLabel(Serializable pkgMember, Serializable envMember) {
        String environmentMemberLabel = repository.getDescriptorForObject(envMember).getLabelValueFromConfigurationItem(envMember);
        return environmentMemberLabel + "/" + getIdentifier(pkgMember);
    }

    /**
     * Joins the non-null identifying property values with ":" in descriptor order. Slashes become
     * underscores, so the identifier adds no path segment to the label; for example "web/app" and
     * 2 give "web_app:2". With no such values, it falls back to the CI label after its last "/". A
     * label with no "/" is used whole, since lastIndexOf returns -1.
     */
    private String getIdentifier(Serializable object) {
        StringBuilder builder = new StringBuilder();
        ConfigurationItemDescriptor descriptor = repository.getDescriptorForObject(object);
        for(ConfigurationItemPropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
            if(propertyDescriptor.isIdentifying()) {
                Object value = propertyDescriptor.getPropertyValueFromConfigurationItem(object);
                if (value != null) {
                    if(builder.length() > 0) {
                        builder.append(":");
                    }
                    builder.append(value.toString().replace('/', '_'));
                }
            }
        }

        if(builder.length() == 0) {
            String ciLabel = descriptor.getLabelValueFromConfigurationItem(object);
            builder.append(ciLabel.substring(ciLabel.lastIndexOf("/") + 1));
        }

        return builder.toString();
    }

    /**
     * Decides by class name in the descriptor's superclass list, so only subclasses of Mapping
     * qualify.
     */
    private boolean isMappingDescriptor(ConfigurationItemDescriptor eachDescriptor) {
        return eachDescriptor.getSuperClasses().contains(Mapping.class.getName());
    }

    /**
     * Fails fast with a NullPointerException from checkNotNull when the class has no descriptor.
     */
    private List<String> getAllTypes(Class<?> clazz) {
        ConfigurationItemDescriptor desc = repository.getDescriptorByClass(clazz);
        Preconditions.checkNotNull(desc, "Cannnot find descriptor for " + clazz);
        return getAllTypesForDescriptor(desc);
    }

    private List<String> getAllTypesForDescriptor(ConfigurationItemDescriptor descriptor) {
        Preconditions.checkNotNull(descriptor);

        List<String> types = Lists.newArrayList();
        types.add(descriptor.getType());
        types.addAll(descriptor.getSuperClasses());
        types.addAll(descriptor.getInterfacesWithoutSerializable());
        return types;
    }


    /**
     * Linear search that returns the first pair with an equal key, or null when none matches.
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
