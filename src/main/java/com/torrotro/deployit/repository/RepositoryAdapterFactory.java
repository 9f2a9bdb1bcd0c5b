/*
 * A Spring component that wraps the injected RepositoryService in a plugin-API Repository, with a
 * new anonymous adapter for each call of create. Each method passes straight to the service. Only
 * read uses the work directory, and search turns a type and parent into SearchParameters.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Gives planning and steps the plugin API's view of the repository; artifacts read through it land in the given work directory. */
@Component
public class RepositoryAdapterFactory {
    private final RepositoryService repositoryService;

    @Autowired
    public RepositoryAdapterFactory(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public Repository create(File workDir) {
        // One WorkDir is built per adapter, so every read through the same adapter shares this
        // local directory.
        WorkDir dir = new WorkDir(com.torrotro.overthere.local.LocalFile.from(workDir));
        return new Repository() {
            public boolean exists(String id) { return repositoryService.exists(id); }
            // Reads are the only calls that get the work directory, which is where the files of
            // artifacts read here are placed.
            public <T extends ConfigurationItem> T read(String id) { return repositoryService.read(id, dir); }
            // @SafeVarargs on an instance method needs it to be final or private, hence final on
            // these generic varargs methods.
            @SafeVarargs public final <T extends ConfigurationItem> void create(T... cis) { repositoryService.create(cis); }
            @SafeVarargs public final <T extends ConfigurationItem> void update(T... cis) { repositoryService.update(cis); }
            @SafeVarargs public final <T extends ConfigurationItem> void createOrUpdate(T... cis) { repositoryService.createOrUpdate(cis); }
            public void delete(String... ids) { repositoryService.delete(ids); }
            public void move(String id, String newId) { repositoryService.move(id, newId); }
            public void rename(String id, String newName) { repositoryService.rename(id, newName); }
            // A null parent leaves that criterion unset, so the type, subtypes included, is
            // searched in the whole repository.
            public <T extends ConfigurationItem> List<T> search(Type type) { return search(type, null); }
            public <T extends ConfigurationItem> List<T> search(Type type, String parent) {
                // The default SearchParameters have a depth of 1 and a resultsPerPage of -1, so
                // every match comes back in a single list.
                return repositoryService.listEntities(new SearchParameters().setType(type).setParent(parent));
            }
        };
    }
}
