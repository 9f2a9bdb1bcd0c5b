/*
 * Test repository keyed by CI id in an insertion-ordered map. Create refuses ids that exist,
 * update requires them, and createOrUpdate checks neither. Delete, move and rename treat every id
 * that starts with the given id plus a slash as a descendant. Search filters by type and,
 * optionally, by direct parent.
 */
package com.torrotro.deployit.test.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A repository for tests that keeps the CIs in memory, by id; a CI's children are the ids under "id/". */
public class InMemoryRepository implements Repository {
    /**
     * Insertion order makes search follow creation order; a moved CI is reinserted and so goes to
     * the end.
     */
    private final Map<String, ConfigurationItem> items = new LinkedHashMap<String, ConfigurationItem>();

    public void clear() {
        items.clear();
    }

    @Override
    public boolean exists(String id) {
        return items.containsKey(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T read(String id) {
        if (!exists(id)) throw new IllegalArgumentException("Repository entity [" + id + "] not found");
        return (T) items.get(id);
    }

    @Override
    public <T extends ConfigurationItem> void create(T... entities) {
        for (T ci : entities) {
            // A duplicate fails part-way through: CIs earlier in the same call stay created.
            if (exists(ci.getId())) throw new IllegalArgumentException("Repository entity [" + ci.getId() + "] already exists");
            items.put(ci.getId(), ci);
        }
    }

    @Override
    public <T extends ConfigurationItem> void update(T... entities) {
        for (T ci : entities) {
            // read throws for an unknown id, so update never creates; as with create, CIs earlier
            // in the call stay updated.
            read(ci.getId());
            items.put(ci.getId(), ci);
        }
    }

    @Override
    public <T extends ConfigurationItem> void createOrUpdate(T... entities) {
        for (T ci : entities) {
            items.put(ci.getId(), ci);
        }
    }

    /** Deletes the CIs with their children. */
    @Override
    public void delete(String... ids) {
        for (String id : ids) {
            // The slash suffix keeps a sibling such as 'a/bc' from being deleted with 'a/b'.
            // Unknown ids are ignored without error.
            items.keySet().removeIf(k -> k.equals(id) || k.startsWith(id + "/"));
        }
    }

    /** Moves the CI with its children to the new id. */
    @Override
    public void move(String id, String newId) {
        read(id);
        // Iterates over a copy of the keys because the loop removes and inserts entries. For
        // example, moving 'A/x' to 'B/y' turns 'A/x/z' into 'B/y/z'.
        for (String k : new ArrayList<String>(items.keySet())) {
            if (k.equals(id) || k.startsWith(id + "/")) {
                ConfigurationItem ci = items.remove(k);
                ci.setId(newId + k.substring(id.length()));
                items.put(ci.getId(), ci);
            }
        }
    }

    @Override
    public void rename(String id, String newName) {
        int slash = id.lastIndexOf('/');
        // Keeps the prefix up to and including the last slash: renaming 'Infra/host1' to 'host2'
        // moves it to 'Infra/host2', and an id with no slash becomes just the new name.
        move(id, (slash < 0 ? "" : id.substring(0, slash + 1)) + newName);
    }

    @Override
    public <T extends ConfigurationItem> List<T> search(Type type) {
        return search(type, null);
    }

    /** The CIs of the type (or a subtype), only the direct children of parent when it is given. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> List<T> search(Type type, String parent) {
        List<T> result = new ArrayList<T>();
        for (ConfigurationItem ci : items.values()) {
            // A direct child starts with the parent plus a slash and has no further slash: with
            // parent 'Infra', 'Infra/h1' matches but 'Infra/h1/d' does not. A null type matches
            // every type.
            boolean child = parent == null || ci.getId().startsWith(parent + "/") && ci.getId().indexOf('/', parent.length() + 1) < 0;
            if (child && (type == null || ci.getType().instanceOf(type))) result.add((T) ci);
        }
        return result;
    }
}
