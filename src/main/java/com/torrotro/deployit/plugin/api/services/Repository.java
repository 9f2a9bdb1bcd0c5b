package com.torrotro.deployit.plugin.api.services;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/** The repository of configuration items, as plugins and steps see it. */
public interface Repository {
    boolean exists(String id);

    <T extends ConfigurationItem> T read(String id);

    <T extends ConfigurationItem> void create(T... entities);

    <T extends ConfigurationItem> void update(T... entities);

    <T extends ConfigurationItem> void createOrUpdate(T... entities);

    void delete(String... ids);

    void move(String id, String newId);

    void rename(String id, String newName);

    <T extends ConfigurationItem> List<T> search(Type type);

    /** The items of the type (and its subtypes) under the parent id. */
    <T extends ConfigurationItem> List<T> search(Type type, String parent);
}
