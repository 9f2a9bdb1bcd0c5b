/*
 * Keeps the Spring-injected RepositoryService in a static AtomicReference so code without
 * injection can fetch it. Each construction replaces the stored service.
 */
package com.torrotro.deployit.repository;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// Exposes the injected RepositoryService statically.
@Component
public class RepositoryServiceHolder {

    private static final AtomicReference<RepositoryService> repositoryService = new AtomicReference<RepositoryService>();

    @Autowired
    public RepositoryServiceHolder(RepositoryService injectedService) {
        repositoryService.set(injectedService);
    }

    /**
     * Returns null until Spring has constructed this component.
     */
    public static RepositoryService getRepositoryService() {
        return repositoryService.get();
    }
}
