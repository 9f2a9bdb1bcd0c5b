/*
 * Plain repository entity for nodes carrying the configurationItem mixin, holding only a type.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;

public class ConfigurationItemEntity extends RepositoryObjectEntity {

	public ConfigurationItemEntity(Type type) {
		super(type);
	}

}
