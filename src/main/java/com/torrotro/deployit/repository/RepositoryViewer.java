/*
 * Gives a ReadOnlyRepository view by passing each call to the injected RepositoryService. The two
 * search methods build SearchParameters from a type, and one of them also adds a parent id. No
 * write operations are offered.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.deployment.planning.ReadOnlyRepository;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RepositoryViewer implements ReadOnlyRepository {

    private RepositoryService repositoryService;

    @Autowired
    public RepositoryViewer(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        return repositoryService.read(id);
    }

    @Override
    public <T extends ConfigurationItem> List<T> search(Type type) {
        // Filters by type only, so matches under any parent are returned.
        return repositoryService.listEntities(new SearchParameters().setType(type));
    }

    @Override
    public <T extends ConfigurationItem> List<T> search(Type type, String parent) {
        return repositoryService.listEntities(new SearchParameters().setType(type).setParent(parent));
    }
}
