/*
 * Collects search criteria through chained setters; each returns this, so a query can be built in
 * one expression, e.g. new SearchParameters().setType(t).setParent(id).addProperty("port",
 * "8080"). The getters hand back the stored values unchanged, and any criterion never set stays
 * null.
 */
package com.torrotro.deployit.plugin.api.services;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/** What to search the repository for: a type, a parent or ancestor, a name, property values. */
public class SearchParameters {
    private Type type;
    private String parent;
    private String ancestor;
    private String name;
    /**
     * A LinkedHashMap keeps properties in the order they were added, and adding the same property
     * again replaces its value while keeping its first position. getProperties returns this live
     * map, so changes made through it alter the search.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    public SearchParameters setType(Type type) {
        this.type = type;
        return this;
    }

    public SearchParameters setParent(String parent) {
        this.parent = parent;
        return this;
    }

    public SearchParameters setAncestor(String ancestor) {
        this.ancestor = ancestor;
        return this;
    }

    public SearchParameters setName(String name) {
        this.name = name;
        return this;
    }

    public SearchParameters addProperty(String property, String value) {
        properties.put(property, value);
        return this;
    }

    public Type getType() {
        return type;
    }

    public String getParent() {
        return parent;
    }

    public String getAncestor() {
        return ancestor;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
