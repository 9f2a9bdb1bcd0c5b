/*
 * Keeps configuration items in a hash map keyed by id and serves them through the read-only
 * repository interface. create and delete let tests change the contents directly.
 */
package com.torrotro.deployit.test.deployment;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.deployment.planning.ReadOnlyRepository;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.Map;

public class InMemoryRepository implements ReadOnlyRepository {
    private Map<String, ConfigurationItem> store = Maps.newHashMap();

    /**
     * Returns null for an unknown id. The cast to T is unchecked, so a wrong type fails where the
     * caller uses the result.
     */
    public <T extends ConfigurationItem> T read(String id) {
        return (T) store.get(id);
    }

    /**
     * Keeps items of the exact type whose id equals the parent or starts with it plus a slash:
     * parent "Infra" matches "Infra" and "Infra/host" but not "InfraX".
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> List<T> search(Type type, final String parent) {
        return Lists.newArrayList((Iterable<T>) Iterables.filter(search(type), new Predicate<ConfigurationItem>() {
            public boolean apply(ConfigurationItem input) {
                String id = input.getId();
                return id.equals(parent) || id.startsWith(parent.endsWith("/") ? parent : parent + "/");
            }
        }));
    }

    /**
     * Compares types with equals, so items of subtypes are not returned.
     */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> List<T> search(Type type) {
        List<T> result = Lists.newArrayList();
        for (ConfigurationItem entry : store.values()) {
            if(entry.getType().equals(type)) {
                result.add((T) entry);
            }
        }
        return result;
    }

    /**
     * Every id is checked before any item is stored, so one existing id leaves the store
     * unchanged. Two items with the same id in one call both pass the check, and the later one is
     * stored.
     */
    public <T extends ConfigurationItem> void create(T... entities) {
        checkThatEntitiesDoNotExist(entities);
        storeEntities(entities);
    }

    private void checkThatEntitiesDoNotExist(ConfigurationItem[] entities) {
        for (ConfigurationItem entity : entities) {
            if (store.containsKey(entity.getId())) {
                throw new IllegalStateException("Entity " + entity.getId() + " already exists and cannot be created twice.");
            }
        }
    }

    private void storeEntities(ConfigurationItem[] entities) {
        for (ConfigurationItem entity : entities) {
            store.put(entity.getId(), entity);
        }
    }

    /**
     * Ids that are not stored are ignored.
     */
    public void delete(String... ids) {
        for (String id : ids) {
            store.remove(id);
        }
    }
}
