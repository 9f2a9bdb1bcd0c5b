/*
 * Defines repository operations on configuration items: existence checks, reads by id with
 * optional depth, work directory and editing flag, listing by search parameters or query
 * templates, creates, updates, moves, copies, renames, deletes and change-set execution. It
 * exposes a QueryTemplateFactory for building QueryTemplate values. The default collection methods
 * turn a collection into an array and pass it to the matching varargs method.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;
import java.util.List;

public interface RepositoryService {
    boolean exists(String id);

    <T extends ConfigurationItem> T read(String id);

    <T extends ConfigurationItem> T read(String id, int depth);

    <T extends ConfigurationItem> T read(String id, WorkDir workDir);

    <T extends ConfigurationItem> T read(String id, boolean isForEditing);

    <T extends ConfigurationItem> T read(String id, WorkDir workDir, boolean isForEditing);

    <T extends ConfigurationItem> T read(String id, int depth, WorkDir workDir, boolean isForEditing);

    <T extends ConfigurationItem> List<T> read(List<String> idList, int depth, boolean safe);

    List<ConfigurationItemData> list(SearchParameters searchParameters);

    List<ConfigurationItemData> list(QueryTemplate queryTemplate);

    <T extends ConfigurationItem> List<T> listEntities(SearchParameters searchParameters);

    <T extends ConfigurationItem> List<T> listEntities(QueryTemplate queryTemplate);

    <T, R extends Result> List<T> query(QueryTemplate queryTemplate, ResultSetExtractor<T, R> extractor);

    <T extends ConfigurationItem> void create(T... configurationItems);

    <T extends ConfigurationItem> void update(T... configurationItems);

    <T extends ConfigurationItem> void createOrUpdate(T... configurationItems);


    <T extends ConfigurationItem> void move(String oldId, String newId);

    <T extends ConfigurationItem> void copy(String ciId, String newId);

    void rename(String ciId, String newName);

    void delete(String... ciIds);

    void execute(ChangeSet changeSet);

    void execute(ChangeSet changeSet, ProgressLogger progressLogger);

    void checkReferentialIntegrity(ChangeSet changeSet) throws ItemInUseException, ItemAlreadyExistsException;

    QueryTemplateFactory getQueryTemplateFactory();

    /**
     * Items go to create in the collection's iteration order. An empty collection makes a call
     * with no items.
     */
    default <T extends ConfigurationItem> void createCollection(Collection<T> configurationItems) {
        create(configurationItems.toArray(new ConfigurationItem[configurationItems.size()]));
    }

    default <T extends ConfigurationItem> void createOrUpdateCollection(Collection<T> configurationItems) {
        createOrUpdate(configurationItems.toArray(new ConfigurationItem[configurationItems.size()]));
    }

    /**
     * Uses the same conversion as createCollection, but passes the array to update.
     */
    default <T extends ConfigurationItem> void updateCollection(Collection<T> configurationItems) {
        update(configurationItems.toArray(new ConfigurationItem[configurationItems.size()]));
    }

    /**
     * Ids reach delete in the collection's iteration order. An empty collection calls delete with
     * no ids.
     */
    default void deleteCollection(Collection<String> removedIds) {
        delete(removedIds.toArray(new String[removedIds.size()]));
    }

}
