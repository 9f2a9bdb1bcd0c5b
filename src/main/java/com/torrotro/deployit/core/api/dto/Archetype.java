package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Ancestral iconic base type of a branch of the configuration item type system.
 */
@XmlRootElement(name = "archetype")
public class Archetype extends RepositoryObject {
    /**
     * JAXB requires this public no-argument constructor.
     */
    public Archetype() {
        // for REST and persistence frameworks
    }

    public Archetype(String configurationItemTypeName) {
        super(configurationItemTypeName);
    }

    public Archetype(String id, String configurationItemTypeName) {
        super(id, configurationItemTypeName);
    }

    /**
     * Sets only the archetype id. The id and the type name stay unset until set explicitly.
     */
    public static Archetype fromArchetype(String archetypeId) {
        Archetype arch = new Archetype();
        arch.setArchetypeId(archetypeId);
        return arch;
    }
}
