/*
 * Carries a configuration item's id and type. It maps to a ci element whose text is the id and
 * whose type attribute is the type name, and in JSON the type goes as a plain string.
 */
package com.torrotro.deployit.engine.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torrotro.deployit.plugin.api.reflect.Type;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * The id and type of a configuration item, without its properties.
 */
@XmlRootElement(name = "ci")
public class ConfigurationItemId extends AbstractDto {

    private String id;
    private Type type;

    public ConfigurationItemId() {
    }

    public ConfigurationItemId(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    /**
     * XmlValue makes the id the element's text, so an item serializes as <ci
     * type="...">the/id</ci>.
     */
    @XmlValue
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The Type object is hidden from both XML and JSON; getTypeName and setTypeName carry it as a
     * string instead.
     */
    @XmlTransient
    @JsonIgnore
    public Type getType() {
        return type;
    }

    /** The type as its name, as XML and JSON carry it. */
    @XmlAttribute(name = "type")
    @JsonProperty("type")
    public String getTypeName() {
        return type == null ? null : type.toString();
    }

    /**
     * Parses the name with Type.valueOf on the way in; a null name leaves the type null.
     */
    @JsonProperty("type")
    public void setTypeName(String typeName) {
        this.type = typeName == null ? null : Type.valueOf(typeName);
    }
}
