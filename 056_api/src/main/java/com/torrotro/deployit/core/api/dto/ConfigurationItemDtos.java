/*
 * Wraps a list of configuration items as the repository-objects XML element, with each item
 * written as a repository-object child.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "repository-objects")
public class ConfigurationItemDtos extends AbstractDTO {
    /**
     * Starts as an empty list, so add, addAll and clear work right after the no-arg constructor
     * that JAXB uses.
     */
    private List<ConfigurationItemDto> objects = Lists.newArrayList();

    public ConfigurationItemDtos() {
    }

    public ConfigurationItemDtos(List<ConfigurationItemDto> objects) {
        // Keeps the caller's list itself rather than a copy, so later add, addAll or clear calls
        // change that list too.
        this.objects = objects;
    }

    @XmlElement(name = "repository-object")
    public List<ConfigurationItemDto> getObjects() {
        return objects;
    }

    public void setObjects(List<ConfigurationItemDto> objects) {
        this.objects = objects;
    }

    public void clear() {
        objects.clear();
    }

    public void add(ConfigurationItemDto object) {
        objects.add(object);
    }

    public void addAll(List<ConfigurationItemDto> c) {
        objects.addAll(c);
    }
}
