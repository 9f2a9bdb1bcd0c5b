/*
 * Marks a configuration item as an artifact for XML binding under the element name "artifact"; its
 * constructors pass the id and type name up to ConfigurationItem.
 */
package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "artifact")
public class Artifact extends ConfigurationItem {
    public Artifact() {
        // for REST and persistence frameworks
    }

    public Artifact(String configurationItemTypeName) {
        super(configurationItemTypeName);
    }

    public Artifact(String id, String configurationItemTypeName) {
        super(id, configurationItemTypeName);
    }
}
