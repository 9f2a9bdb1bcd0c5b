/*
 * Marshals a repository configuration item to and from XML as the configuration-item element, with
 * all state held in RepositoryObject.
 */
package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "configuration-item")
@XmlSeeAlso({
     // @XmlSeeAlso registers ArtifactDto with the same JAXB context, so an artifact can be
     // marshalled and read back where this type is declared.
     ArtifactDto.class
})
public class ConfigurationItemDto extends RepositoryObject {

    public ConfigurationItemDto() {
        super();
    }

    public ConfigurationItemDto(String id) {
        super(id);
    }

    public ConfigurationItemDto(String id, String label) {
        super(id, label);
    }
}
