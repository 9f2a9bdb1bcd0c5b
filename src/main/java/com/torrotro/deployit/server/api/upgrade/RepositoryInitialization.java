package com.torrotro.deployit.server.api.upgrade;

/**
 * Initialization hook for the one repository component named by getComponent().
 */
public interface RepositoryInitialization {
    void doInitialize();

    /**
     * Repo Component the initialization applies to
     * @return component
     */
    String getComponent();
}
