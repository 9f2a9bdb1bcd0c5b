package com.lanvelor.ad.repository;

import com.torrotro.deployit.ConfigurationItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Component;

/**
 * The configuration item types the plugins bring, by class name. A class that is not annotated as
 * a configuration item is not taken; it is reported in the loading errors.
 */
@Component
public class ConfigurationItemTypeDescriptorRepository {

	private final Map<String, Class<?>> types = new TreeMap<String, Class<?>>();

	public void loadConfigurationItems(Collection<Class<?>> configurationItemTypes, List<String> loadingErrors) {
		for (Class<?> each : configurationItemTypes) {
			if (each.isAnnotationPresent(ConfigurationItem.class))
				types.put(each.getName(), each);
			else
				loadingErrors.add(each.getName() + " is declared as a configuration item but is not annotated with @ConfigurationItem");
		}
	}
}
