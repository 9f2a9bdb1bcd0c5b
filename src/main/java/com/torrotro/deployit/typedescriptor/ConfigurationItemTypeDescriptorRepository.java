/*
 * Spring component that builds descriptors for annotated configuration item classes and serves
 * lookups over them by type name, simple name, class, supertype or instance. A reload clears and
 * refills two indexes that every lookup reads. During post-construction the repository hands
 * itself to a new descriptor factory as its helper.
 */
package com.torrotro.deployit.typedescriptor;

import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.DeployItConfiguration;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptorFactory;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptorFactoryHelper;
import com.torrotro.deployit.reflect.ConfigurationItemProxy;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("descriptorRepository")
public class ConfigurationItemTypeDescriptorRepository implements ConfigurationItemDescriptorFactoryHelper {
    
    /**
     * Keyed by each descriptor's getType(); class and object lookups query it with
     * Class.getName(), so they find only entries whose type equals the class name.
     */
    private Map<String, ConfigurationItemDescriptor> descriptorsByType = new HashMap<String, ConfigurationItemDescriptor>();
        
    /**
     * Each descriptor is filed under every superclass, every interface and its own type, so a
     * supertype query also returns the type itself; insertion order is kept per key.
     */
    private ListMultimap<String, ConfigurationItemDescriptor> descriptorsBySuperType = LinkedListMultimap.create();

    @PostConstruct
    public void initialize() {
        // The factory is built with this repository as helper and is not kept in a field.
        new ConfigurationItemDescriptorFactory(this);
    }

    public Collection<ConfigurationItemDescriptor> getDescriptors() {
        // Returns the map's live values view, so a later reload changes what callers hold;
        // iteration order follows the HashMap and is unspecified.
        return descriptorsByType.values();
    }
    
    public Map<String, ConfigurationItemDescriptor> getDescriptorMap() {
        // Read-only wrapper, but still backed by the live map.
        return Collections.unmodifiableMap(descriptorsByType);
    }

    public ConfigurationItemDescriptor getDescriptorByType(String type) {
        return descriptorsByType.get(type);
    }
    
    public ConfigurationItemDescriptor getDescriptorByShortName(final String shortName) {
        // Linear scan comparing simple names case-insensitively; returns null when nothing
        // matches, and if two classes share a simple name, whichever the HashMap yields first
        // wins.
        return (ConfigurationItemDescriptor)CollectionUtils.find(descriptorsByType.values(), new Predicate() {
            public boolean evaluate(Object descriptor) {
                return StringUtils.equalsIgnoreCase(((ConfigurationItemDescriptor) descriptor).getSimpleName(), shortName);
            }
        });
    }
    
    public ConfigurationItemDescriptor getDescriptorByClass(Class<?> clazz) {
    	return descriptorsByType.get(clazz.getName());
    }

    public List<ConfigurationItemDescriptor> getDescriptorsBySuperType(String supertype) {
        // For an unknown supertype the multimap gives an empty list rather than null.
        return descriptorsBySuperType.get(supertype);
    }

    @Deprecated
    public ConfigurationItemDescriptor getDescriptor(Serializable object) {
        return getDescriptorForObject(object);
    }

    public ConfigurationItemDescriptor getDescriptorForObject(Serializable object) {
        Serializable ci = object;
        // A proxy is unwrapped to its backing object so the descriptor of the real class is found;
        // a null argument reaches getClass() and throws NullPointerException.
        if (ConfigurationItemProxy.class.isInstance(object)) {
            ci = ((ConfigurationItemProxy) object).getBackingObject();
        }
        return descriptorsByType.get(ci.getClass().getName());
    }

    public void loadConfigurationItems(Collection<Class<?>> configurationItemTypes, List<String> loadingErrors) {
        // Both maps are cleared before the null check below, so a null collection still
        // leaves them empty.
        descriptorsByType.clear();
        descriptorsBySuperType.clear();
        DeployItConfiguration config = DeployItConfiguration.getInstance();
        
        // A null collection throws NullPointerException here, after both indexes have already been
        // emptied.
        for (Class<?> type : Preconditions.checkNotNull(configurationItemTypes)) {
            if (type.isAnnotationPresent(ConfigurationItem.class)) {
                ConfigurationItemDescriptor descriptor = new ConfigurationItemDescriptor(type, config.getDefaults());
                for (String each : descriptor.getSuperClasses()) {
                    descriptorsBySuperType.put(each, descriptor);
                }
                for (String each : descriptor.getInterfaces()) {
                    descriptorsBySuperType.put(each, descriptor);
                }
                descriptorsBySuperType.put(descriptor.getType(), descriptor);
                // If two classes yield the same type, the later one replaces the earlier here,
                // while the supertype index keeps both.
                descriptorsByType.put(descriptor.getType(), descriptor);
            } else {
                // Unannotated classes are skipped and reported to both the log and loadingErrors,
                // so loadingErrors must be non-null whenever such a class is present.
                String errorMessage = type.getName() + " does not have an @" + ConfigurationItem.class.getSimpleName() + " annotation. Ignoring it.";
                logger.error(errorMessage);
                loadingErrors.add(errorMessage);
            }
        }
    }
    
    public boolean isSimilar(Serializable ci1, Serializable ci2) {
        // Comparison is delegated entirely to the reflection utilities; the indexes are not
        // consulted.
        return ConfigurationItemReflectionUtils.isSimilar(ci1, ci2);
    }

    public boolean isIdentical(Serializable ci1, Serializable ci2) {
        return ConfigurationItemReflectionUtils.isIdentical(ci1, ci2);
    }
    
    /**
     * Used only to log classes rejected during loading.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationItemTypeDescriptorRepository.class);
}
