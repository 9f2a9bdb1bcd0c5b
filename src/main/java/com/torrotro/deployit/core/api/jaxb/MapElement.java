package com.torrotro.deployit.core.api.jaxb;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * One entry of a property map in XML: the key, and a string, repository object, string
 * collection or nested map as value.
 */
@XmlSeeAlso({MapMapElement.class, CollectionOfStringsMapElement.class})
public class MapElement {

    private String key;
    private Object value;

    public MapElement() {
    }

    public MapElement(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @XmlAttribute
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @XmlElement
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
