/*
 * Carries one repository item. id, type, archetypeId and lastModified are written as XML
 * attributes, the property values go through MapAdapter, and validation messages sit in a
 * <validations> wrapper. The three constructors set nothing, the type, or the id and type. values
 * and validations start empty, so setProperty and addValidation work on a fresh object.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.core.api.jaxb.MapAdapter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An item of the repository as the REST interface carries it: id, type, property values and the
 * validation messages of its last save.
 */
@XmlRootElement(name = "repository-object")
public class RepositoryObject extends AbstractDTO {

    private String id;
    private String type;
    private String archetypeId;
    /**
     * As an XML attribute the Calendar is written as a date-time text value.
     */
    private Calendar lastModified;
    /**
     * A HashMap, so iterating the values does not follow the order properties were set in.
     */
    private Map<String, Object> values = new HashMap<>();
    private List<Message> validations = new ArrayList<>();

    public RepositoryObject() {
    }

    public RepositoryObject(String type) {
        this.type = type;
    }

    public RepositoryObject(String id, String type) {
        this.id = id;
        this.type = type;
    }

    @XmlAttribute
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

    @XmlAttribute
    public String getArchetypeId() {
        return archetypeId;
    }

    public void setArchetypeId(String archetypeId) {
        this.archetypeId = archetypeId;
    }

    @XmlAttribute
    public Calendar getLastModified() {
        return lastModified;
    }

    public void setLastModified(Calendar lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The XML form of the map is whatever MapAdapter produces for it.
     */
    @XmlJavaTypeAdapter(MapAdapter.class)
    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Puts into the current map, so a second call with the same name replaces the first value;
     * after setValues(null) this throws NullPointerException.
     */
    public void setProperty(String name, Object value) {
        values.put(name, value);
    }

    @XmlElementWrapper(name = "validations")
    @XmlElement(name = "validation")
    public List<Message> getValidations() {
        return validations;
    }

    public void setValidations(List<Message> validations) {
        this.validations = validations;
    }

    /**
     * Appends without checking for duplicates, so the same message added twice is listed twice.
     */
    public void addValidation(Message message) {
        validations.add(message);
    }
}
