package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Root of the configuration item hierarchy in the model.
 * <p/>
 * Configuration items are data objects which describe the configuration managed by Deployit.
 */
@XmlRootElement(name = "configuration-item")
@XmlSeeAlso(Artifact.class)
public class ConfigurationItem extends RepositoryObject {

    public ConfigurationItem() {
        // for REST and persistence frameworks
    }

    /**
     * Leaves the id unset and fills only the type name.
     */
    public ConfigurationItem(String configurationItemTypeName) {
        super(configurationItemTypeName);
    }

    public ConfigurationItem(String id, String configurationItemTypeName) {
        super(id, configurationItemTypeName);
    }

    /**
     * Returns a plain ConfigurationItem, never a subclass, with only the archetype id set. The id
     * and the type name stay unset.
     */
    public static ConfigurationItem fromArchetype(String archetypeId) {
        ConfigurationItem ci = new ConfigurationItem();
        ci.setArchetypeId(archetypeId);
        return ci;
    }
}
