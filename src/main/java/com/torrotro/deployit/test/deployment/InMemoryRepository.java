/*
 * Adapts the test package's in-memory repository to the Repository interface by forwarding each
 * call to the wrapped instance. It keeps no state of its own, so every change made through it
 * shows up in the repository of the DeployitTester that created it.
 */
package com.torrotro.deployit.test.deployment;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * Repository implementation for testing purposes only.
 *
 * @see DeployitTester#getRepository()
 */
@Deprecated
public class InMemoryRepository implements Repository {
    /**
     * Set by the constructor and never replaced; all operations go to this instance.
     */
    com.torrotro.deployit.test.repository.InMemoryRepository wrapped;

    public InMemoryRepository(com.torrotro.deployit.test.repository.InMemoryRepository wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean exists(String id) {
        return wrapped.exists(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T read(String id) {
        // Because of erasure, the unchecked cast is not checked here; a wrong T surfaces as a
        // ClassCastException where the caller uses the result.
        return (T) wrapped.read(id);
    }

    @Override
    public <T extends ConfigurationItem> void create(T... entities) {
        wrapped.create(entities);
    }

    @Override
    public <T extends ConfigurationItem> void update(T... entities) {
        wrapped.update(entities);
    }

    @Override
    public <T extends ConfigurationItem> void createOrUpdate(T... entities) {
        wrapped.createOrUpdate(entities);
    }

    @Override
    public void delete(String... ids) {
        wrapped.delete(ids);
    }

    @Override
    public void move(String id, String newId) {
        wrapped.move(id, newId);
    }

    @Override
    public void rename(String id, String newName) {
        wrapped.rename(id, newName);
    }

    @Override
    public <T extends ConfigurationItem> List<T> search(Type type) {
        return wrapped.search(type);
    }

    @Override
    public <T extends ConfigurationItem> List<T> search(Type type, String parent) {
        return wrapped.search(type, parent);
    }
}
