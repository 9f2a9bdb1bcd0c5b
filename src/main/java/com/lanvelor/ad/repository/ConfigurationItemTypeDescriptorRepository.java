package com.lanvelor.ad.repository;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptorFactory;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptorFactoryHelper;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The descriptors of the configuration item types the plugins bring, by class name. It serves as the
 * descriptor factory's lookup. A class that is not annotated as a configuration item, or whose
 * annotations are inconsistent, is not taken; it is reported in the loading errors.
 */
@Component
public class ConfigurationItemTypeDescriptorRepository implements ConfigurationItemDescriptorFactoryHelper {

	private final Map<String, ConfigurationItemDescriptor> descriptors = new HashMap<String, ConfigurationItemDescriptor>();

	public ConfigurationItemTypeDescriptorRepository() {
		new ConfigurationItemDescriptorFactory(this);
	}

	public void loadConfigurationItems(Collection<Class<?>> configurationItemTypes, List<String> loadingErrors) {
		for (Class<?> each : configurationItemTypes) {
			if (!each.isAnnotationPresent(ConfigurationItem.class)) {
				loadingErrors.add(each.getName() + " is declared as a configuration item but is not annotated with @ConfigurationItem");
				continue;
			}
			try {
				descriptors.put(each.getName(), new ConfigurationItemDescriptor(each, Collections.<String, String>emptyMap()));
			} catch (IllegalArgumentException exc) {
				loadingErrors.add("Cannot describe configuration item " + each.getName() + ": " + exc.getMessage());
			}
		}
	}

	public ConfigurationItemDescriptor getDescriptor(Serializable ci) {
		return descriptors.get(ConfigurationItemReflectionUtils.getRealConfigurationItem(ci).getClass().getName());
	}
}
