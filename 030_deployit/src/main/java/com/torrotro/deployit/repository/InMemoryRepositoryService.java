/*
 * Keeps configuration items in a hash map keyed by id, as an in-memory repository service. Create
 * and update check every entity first and only then store any, so a failing check leaves the map
 * unchanged. execute applies a change set's creates, updates and deletes in that order. Move and
 * rename re-key an item by removing it and putting it back under its new id. Listing entities and
 * version history throw UnsupportedOperationException.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.Map;

public class InMemoryRepositoryService implements RepositoryService {

    private Map<String, ConfigurationItem> store = Maps.newHashMap();

    @Override
    public boolean exists(String id) {
        return store.containsKey(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ConfigurationItem> T read(String id) {
        // The cast is unchecked. It returns null for an unknown id, and a wrong target type fails
        // only where the caller assigns the result.
        return (T) store.get(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, WorkDir workDir) {
        // The work directory is ignored.
        return read(id);
    }

    @Override
    public <T extends ConfigurationItem> void create(T... entities) {
        checkThatEntitiesDoNotExist(entities);
        storeEntities(entities);
    }

    private <T extends ConfigurationItem> void checkThatEntitiesDoNotExist(T[] entities) {
        for (T entity : entities) {
            if (store.containsKey(entity.getId())) {
                throw new IllegalStateException("Entity " + entity.getId() + " already exists and cannot be created twice.");
            }
        }
    }

    private <T extends ConfigurationItem> void storeEntities(T[] entities) {
        for (T entity : entities) {
            store.put(entity.getId(), entity);
        }
    }

    @Override
    public <T extends ConfigurationItem> void update(T... entities) {
        for (T entity : entities) {
            if (!store.containsKey(entity.getId())) {
                throw new IllegalStateException("Cannot update nonexisting");
            }
        }
        for (T entity : entities) {
            store.put(entity.getId(), entity);
        }
    }

    @Override
    public <T extends ConfigurationItem> void move(T entity, String newParentId) {
        store.remove(entity.getId());
        // The item's new id is newParentId exactly as passed, and the item is stored under that
        // key.
        entity.setId(newParentId);
        store.put(newParentId, entity);
    }

    @Override
    public void rename(String entityId, String newName) {
        ConfigurationItem ci = store.remove(entityId);
        // Keeps everything up to and including the last slash and appends newName:
        // "Infrastructure/host1" renamed to "host2" becomes "Infrastructure/host2". An id without
        // a slash becomes just newName.
        ci.setId(entityId.substring(0, entityId.lastIndexOf('/')+1) + newName);
        store.put(ci.getId(), ci);
    }

    @Override
    public void delete(String... idsAsArray) {
        // Ids that are not stored are skipped without error.
        for (String id : idsAsArray) {
            store.remove(id);
        }
    }

    @Override
    public void execute(ChangeSet answers) {
        // Empty lists are skipped. A create of an existing id throws before any update or delete
        // runs.
        if (!answers.getCreateCis().isEmpty()) {
            create(answers.getCreateCis().toArray(new ConfigurationItem[answers.getCreateCis().size()]));
        }
        if (!answers.getUpdateCis().isEmpty()) {
            update(answers.getUpdateCis().toArray(new ConfigurationItem[answers.getUpdateCis().size()]));
        }
        if (!answers.getDeleteCiIds().isEmpty()) {
            delete(answers.getDeleteCiIds().toArray(new String[answers.getDeleteCiIds().size()]));
        }
    }

    @Override
    public List<ConfigurationItemData> list(SearchParameters searchParameters) {
        List<ConfigurationItemData> result = Lists.newArrayList();
        // Only filtering by type is supported. Each item's type is compared with equals, and
        // results follow the hash map's iteration order.
        if (searchParameters.type != null) {
            for (ConfigurationItem ci : store.values()) {
                if (ci.getType().equals(searchParameters.type)) {
                    result.add(new ConfigurationItemData(ci.getId(), ci.getType()));
                }
            }
        } else {
            throw new UnsupportedOperationException("Ask Alice");
        }
        return result;
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(SearchParameters searchParameters) {
        throw new UnsupportedOperationException("Ask Bob and Carol");
    }

    @Override
    public void checkReferentialIntegrity(ChangeSet changeSet) throws ItemInUseException {
    }

    @Override
    public <T extends ConfigurationItem> List<T> getVersionHistory(String reference) {
        throw new UnsupportedOperationException("Not implemented for " + this.getClass());
    }

}
