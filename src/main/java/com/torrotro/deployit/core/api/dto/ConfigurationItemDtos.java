/*
 * Mutable XML wrapper, repository-objects, that holds configuration items as repeated
 * repository-object elements, with helpers to clear and append.
 */
package com.torrotro.deployit.core.api.dto;

import static com.google.common.collect.Lists.newArrayList;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "repository-objects")
public class ConfigurationItemDtos extends AbstractDTO {
    /**
     * Starts as an empty list so add, addAll and clear work on an instance built with the no-arg
     * constructor.
     */
    private List<ConfigurationItemDto> objects = newArrayList();

    public ConfigurationItemDtos() {
    }

    /**
     * Keeps the caller's list itself, so later add calls change that list; an unmodifiable or null
     * list would make them fail.
     */
    public ConfigurationItemDtos(List<ConfigurationItemDto> objects) {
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

    public void addAll(List<ConfigurationItemDto> configurationItemEntities) {
        objects.addAll(configurationItemEntities);
    }
}
