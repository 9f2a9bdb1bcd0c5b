/*
 * Pairs a configuration item id with its type name, written in XML as <ci type="…">id</ci>.
 */
package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * The id and type name of a configuration item.
 */
@XmlRootElement(name = "ci")
public class ConfigurationItemId {

    private String id;
    private String type;

    public ConfigurationItemId() {
    }

    public ConfigurationItemId(String id, String type) {
        this.id = id;
        this.type = type;
    }

    @XmlValue
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
