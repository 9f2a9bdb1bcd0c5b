/*
 * JAXB root element configuration-item; the constructors only pass the type and id through to
 * RepositoryObject.
 */
package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name = "configuration-item")
@XmlSeeAlso({ArtifactDto.class})
public class ConfigurationItemDto extends RepositoryObject {

    public ConfigurationItemDto() {
        super();
    }

    public ConfigurationItemDto(String type) {
        super(type);
    }

    public ConfigurationItemDto(String id, String type) {
        super(id, type);
    }
}
