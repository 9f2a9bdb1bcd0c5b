package com.torrotro.deployit.engine.api;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives code outside Spring (validators, type-system hooks) the repository service of the context.
 */
@Component
public class ServiceHolder {
    private static RepositoryService repositoryService;

    @Autowired
    public ServiceHolder(RepositoryService repositoryService) {
        ServiceHolder.repositoryService = repositoryService;
    }

    public static RepositoryService getRepositoryService() {
        return repositoryService;
    }
}
