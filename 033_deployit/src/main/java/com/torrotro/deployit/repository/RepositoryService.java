/*
 * Contract for creating, reading, updating, deleting and searching repository entities by string
 * id; JcrRepositoryService implements it on a JCR session.
 */
package com.torrotro.deployit.repository;

import java.util.List;

public interface RepositoryService {
    <T extends RepositoryObjectEntity> void create(T... entities);

    <T extends RepositoryObjectEntity> T read(String id);

    <T extends RepositoryObjectEntity> T readFully(String id);

    <T extends RepositoryObjectEntity> void update(T entity);

    boolean delete(String id);

    List<String> list(SearchParameters parameters);

    <T extends RepositoryObjectEntity> List<T> listEntities(SearchParameters parameters);

    boolean checkNodeExists(String id);

}
