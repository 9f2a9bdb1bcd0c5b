/*
 * Describes one property of a configuration item type as a flat bean: name, label, kind, class
 * names, text settings and boolean flags, each with its own getter and setter. Booleans start
 * false and every other field null, so a descriptor filled by no setter says the property is not
 * required, not editable and not a password. Instances are collected in a type descriptor's
 * property-descriptors list.
 */
package com.torrotro.deployit.core.api.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A property of a configuration item type: its kind, label, constraints and default.
 */
@XmlRootElement(name = "property-descriptor")
public class ConfigurationItemPropertyDescriptorDto extends AbstractDTO {

    private String name;
    private String label;
    private ConfigurationItemPropertyKind type;
    /**
     * enumValues is stored as the given array, not a copy.
     */
    private String[] enumValues;
    /**
     * Class names are held as plain strings, not Class objects, so nothing here loads or checks
     * them.
     */
    private String collectionMemberClassname;
    private String propertyClassname;
    /**
     * All six flags default to false and are set independently of one another.
     */
    private boolean required;
    private boolean editable;
    private boolean password;
    private boolean identifying;
    private boolean discoveryParam;
    private boolean discoveryRequired;
    private String category;
    /**
     * size, category and defaultValue are free text; nothing here parses or checks them.
     */
    private String size;
    private String defaultValue;
    private String description;
    private boolean asContainment;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ConfigurationItemPropertyKind getType() {
        return type;
    }

    public void setType(ConfigurationItemPropertyKind type) {
        this.type = type;
    }

    /**
     * Returns the stored array itself, so changing an element changes this descriptor.
     */
    public String[] getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(String[] enumValues) {
        this.enumValues = enumValues;
    }

    public String getCollectionMemberClassname() {
        return collectionMemberClassname;
    }

    public void setCollectionMemberClassname(String collectionMemberClassname) {
        this.collectionMemberClassname = collectionMemberClassname;
    }

    public String getPropertyClassname() {
        return propertyClassname;
    }

    public void setPropertyClassname(String propertyClassname) {
        this.propertyClassname = propertyClassname;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isIdentifying() {
        return identifying;
    }

    public void setIdentifying(boolean identifying) {
        this.identifying = identifying;
    }

    public boolean isDiscoveryParam() {
        return discoveryParam;
    }

    public void setDiscoveryParam(boolean discoveryParam) {
        this.discoveryParam = discoveryParam;
    }

    public boolean isDiscoveryRequired() {
        return discoveryRequired;
    }

    public void setDiscoveryRequired(boolean discoveryRequired) {
        this.discoveryRequired = discoveryRequired;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAsContainment() {
        return asContainment;
    }

    public void setAsContainment(boolean asContainment) {
        this.asContainment = asContainment;
    }
}
