/*
 * Carries one configuration item type for XML or JSON transfer. Scalar fields are read and written
 * through plain getters and setters. The two lists start empty and have no setters, so they grow
 * only through the add methods or through the live list a getter returns. In XML each list sits in
 * its own wrapper element with one child per entry.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A configuration item type: its supertypes, the types it maps between, its properties and its
 * control tasks.
 */
@XmlRootElement(name = "descriptor")
public class ConfigurationItemDescriptorDto extends AbstractDTO {

    private String type;
    /**
     * interfaces is a Set, so a repeated name is kept once, while superClasses is a List and keeps
     * its order; both stay null until set.
     */
    private Set<String> interfaces;
    private List<String> superClasses;
    private String mappingSourceType;
    private String mappingTargetType;
    private String description;
    private String rootName;
    /**
     * Both lists are created here and never replaced, so they are never null for an object made by
     * this class.
     */
    private List<ConfigurationItemPropertyDescriptorDto> propertyDescriptors = new ArrayList<>();
    private List<ConfigurationItemMethodDescriptorDto> controlTasks = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Set<String> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(Set<String> interfaces) {
        this.interfaces = interfaces;
    }

    public List<String> getSuperClasses() {
        return superClasses;
    }

    public void setSuperClasses(List<String> superClasses) {
        this.superClasses = superClasses;
    }

    public String getMappingSourceType() {
        return mappingSourceType;
    }

    public void setMappingSourceType(String mappingSourceType) {
        this.mappingSourceType = mappingSourceType;
    }

    public String getMappingTargetType() {
        return mappingTargetType;
    }

    public void setMappingTargetType(String mappingTargetType) {
        this.mappingTargetType = mappingTargetType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    /**
     * The wrapper gives, for example,
     * <property-descriptors><property-descriptor>…</property-descriptor></property-descriptors>,
     * and an empty list still yields the empty wrapper.
     */
    @XmlElementWrapper(name = "property-descriptors")
    @XmlElement(name = "property-descriptor")
    public List<ConfigurationItemPropertyDescriptorDto> getPropertyDescriptors() {
        return propertyDescriptors;
    }

    /**
     * Appends at the end without a duplicate check, so the order of calls is the order the
     * descriptors are written out.
     */
    public void addPropertyDescriptor(ConfigurationItemPropertyDescriptorDto propertyDescriptor) {
        propertyDescriptors.add(propertyDescriptor);
    }

    @XmlElementWrapper(name = "control-tasks")
    @XmlElement(name = "control-task")
    public List<ConfigurationItemMethodDescriptorDto> getControlTasks() {
        return controlTasks;
    }

    /**
     * Appends like addPropertyDescriptor; a task added twice appears twice.
     */
    public void addControlTask(ConfigurationItemMethodDescriptorDto controlTask) {
        controlTasks.add(controlTask);
    }
}
