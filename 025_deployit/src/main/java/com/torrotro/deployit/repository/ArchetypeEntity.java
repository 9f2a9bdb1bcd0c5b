/*
 * A repository object entity whose isArchetype always returns true; it is built either from a
 * configuration-item type name or from another archetype, both passed to the superclass.
 */
package com.torrotro.deployit.repository;

public class ArchetypeEntity extends RepositoryObjectEntity {
    public ArchetypeEntity(String configurationItemTypeName) {
        super(configurationItemTypeName);
    }

    public ArchetypeEntity(ArchetypeEntity configurationItemArchetype) {
        super(configurationItemArchetype);
    }

    @Override
    public boolean isArchetype() {
        return true;
    }
}
