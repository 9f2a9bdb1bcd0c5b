package com.torrotro.deployit.repository;

/**
 * Holds repository-level metadata, currently only the repository id set through validation.
 */
public interface RepositoryMetadataService {
    /**
     * Validates the supplied id and stores it.
     *
     * @param id the id to set on the repository
     */
    void validateAndStoreRepositoryId(String id);
}
