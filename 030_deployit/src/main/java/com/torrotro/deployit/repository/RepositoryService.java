package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * Stores and retrieves configuration items in the repository.
 * <p/>
 * This interface is used to interact with the repository.
 */
public interface RepositoryService {
    /**
     * Creates new Configuration Items in the repository.
     *
     * @param items the Configuration Items to be created.
     */
    <T extends ConfigurationItem>
    void create(T... items);

    /**
     * Retrieves a Configuration Item from the repository based on its id.
     *
     * @param id the ID of the Configuration Item.
     * @return the Configuration Item with the specified id.
     */
    <T extends ConfigurationItem> T read(String id);

    /**
     * Reads the version of the ConfigurationItem at the given work dir.
     *
     * @param id      the ID of the Configuration Item.
     * @param workDir work dir to read it from
     * @param <T>     the type of the Configuration Item to be returned
     * @return the ConfigurationItem instance as it was at the provided work dir
     */
    <T extends ConfigurationItem> T read(String id, WorkDir workDir);

    /**
     * Updates Configuration Items in the repository.
     *
     * @param items the Configuration Items to be updated.
     */
    <T extends ConfigurationItem>
    void update(T... items);

    /**
     * Deletes Configuration Items from the repository based on their id.
     *
     * @param ids the IDs of Items to delete.
     */
    void delete(String... ids);

    /**
     * Creates, updates and deletes Configuration Items according to the <code>changeSet</code>.
     *
     * @param changeSet contains CIs to  be updated and deleted.
     */
    void execute(ChangeSet changeSet);

    /**
     * Checks the provided change set for referential integrity. If the checks do not pass,
     * they will throw an exception.
     *
     * @param changes to check against referential integrity
     * @throws ItemInUseException if a configuration item is in use while it shouldn't be
     * @throws ItemAlreadyExistsException if a configuration item already exist while it shouldn't
     */
    void checkReferentialIntegrity(ChangeSet changes) throws ItemInUseException, ItemAlreadyExistsException;

    /**
     * Retrieves a list of configuration items matching the given search parameters. Only the ids are returned.
     *
     * @see #listEntities(SearchParameters)
     *
     * @param parameters wrapping all the parameters pass
     * @return a list of ids of the matching configuration items
     */
    List<String> list(SearchParameters parameters);

    /**
     * Retrieves a list of configuration items matching the given search parameters. The complete items are returned.
     *
     * @see #list(SearchParameters)
     *
     * @param parameters wrapping all the parameters pass
     * @return a list of the matching configuration items
     */
    <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters);

    /**
     * Checks if any CI exists at the given path.
     *
     * @param id the path to check
     * @return true if a CI exists, false if nothing exists.
     */
    boolean checkNodeExists(String id);
}
