/*
 * Configuration item entity that adds nothing to its base and only passes the type name or the
 * archetype to it.
 */
package com.torrotro.deployit.repository;

public class ConfigurationItemEntity extends RepositoryObjectEntity {

	public ConfigurationItemEntity(String configurationItemTypeName) {
		super(configurationItemTypeName);
	}

	public ConfigurationItemEntity(ArchetypeEntity configurationItemArchetype) {
		super(configurationItemArchetype);
	}
}
