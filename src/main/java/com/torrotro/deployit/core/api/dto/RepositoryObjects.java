/*
 * Wraps a list of repository objects so it binds to XML as one repository-objects element, each
 * entry written as a repository-object element.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "repository-objects")
public class RepositoryObjects extends AbstractDTO {
    /**
     * Starts as an empty mutable list, so add and clear work before any setter call.
     */
    private List<RepositoryObject> objects = Lists.newArrayList();

    @XmlElement(name = "repository-object")
    public List<RepositoryObject> getObjects() {
        return objects;
    }

    /**
     * Stores the given list itself, so a null list makes add and clear throw.
     */
    public void setObjects(List<RepositoryObject> objects) {
        this.objects = objects;
    }

    public void clear() {
        objects.clear();
    }

    public void add(RepositoryObject object) {
        objects.add(object);
    }
}
