/*
 * Stores, reads, lists and versions configuration items as nodes in a JCR repository, running
 * every operation as a JcrCallback through the injected JcrTemplate, which supplies the Session.
 * Each write method (create, update, move, rename, delete) wraps its input in a ChangeSet, and
 * ChangeSetExecutor applies it in a fixed order: create, update, move, rename, delete, then save
 * and purge the version histories of deleted nodes. Before executing, delete runs
 * ReferentialIntegrityChecker. That checker records references to the doomed nodes, applies the
 * same changeset without saving, fails if any recorded reference survives, and then discards the
 * session's pending changes. Reads, listings and version history all turn nodes into items through
 * NodeReader.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.util.Tuple;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class JcrRepositoryService implements RepositoryService {
    /**
     * Template that runs every callback in this class; it is set once by the constructor and never
     * replaced.
     */
    private JcrTemplate jcrTemplate;

    @Autowired
    public JcrRepositoryService(final JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    /**
     * Converts the id to an absolute JCR path and asks the session whether any item, node or
     * property, exists there.
     */
    @Override
    public boolean exists(final String id) {
        logger.debug("Checking whether node {} exists.", id);

        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(final Session session) throws IOException, RepositoryException {
                return session.itemExists(JcrPathHelper.getAbsolutePathFromId(id));
            }
        });
    }

    /**
     * Reads an item with a null WorkDir, which is passed on to NodeReader unchanged.
     */
    @Override
    public <T extends ConfigurationItem> T read(final String id) {
        logger.debug("Reading node {}.", id);

        Preconditions.checkNotNull(id, "id is null");

        return _read(id, null);
    }

    /**
     * Same as the single-argument read, but hands the given WorkDir to NodeReader.
     */
    @Override
    public <T extends ConfigurationItem> T read(final String id, final WorkDir dir) {
        logger.debug("Reading node {} with workdir {}.", id, dir);

        Preconditions.checkNotNull(id, "id is null");

        return _read(id, dir);
    }

    /**
     * Shared read path: resolves the id to its absolute node path inside a template callback and
     * has NodeReader build the item. A PathNotFoundException from the session becomes a
     * NotFoundException carrying the requested id.
     */
    private <T extends ConfigurationItem> T _read(final String id, final WorkDir workDir) {
        Preconditions.checkNotNull(id, "id is null");

        return jcrTemplate.execute(new JcrCallback<T>() {
            @Override
            public T doInJcr(final Session session) throws IOException, RepositoryException {
                try {
                    return NodeReader.read(session, session.getNode(JcrPathHelper.getAbsolutePathFromId(id)), workDir);
                } catch (PathNotFoundException pnfe) {
                    throw new NotFoundException(pnfe, "Repository entity [%s] not found", id);
                }
            }
        });
    }

    /**
     * Puts all given items into the create list of a fresh changeset and executes it. Unlike
     * delete, no integrity check runs first. Duplicate ids are caught during node creation, and a
     * null entity or id fails in the executor's precondition check.
     */
    @Override
    public <T extends ConfigurationItem> void create(final T... entities) {
        ChangeSet changeset = new ChangeSet();
        changeset.setCreateCis(Lists.newArrayList(entities));
        execute(changeset);
    }

    /**
     * Queues a single move from the item's id to newParentId and executes it; the validity checks
     * run inside the executor.
     */
    @Override
    public <T extends ConfigurationItem> void move(T entity, String newParentId) {
        ChangeSet changeset = new ChangeSet();
        changeset.addMoveCi(entity, newParentId);
        execute(changeset);
    }

    /**
     * The new name must be one path segment, so for example "a/b" is rejected before any changeset
     * is built. The rename keeps the item under its current parent.
     */
    @Override
    public void rename(String id, String newName) {
        Checks.checkArgument(newName.indexOf('/') == -1, "New name [%s] should not contain a /", newName);
        ChangeSet changeset = new ChangeSet();
        changeset.addRenameCi(id, newName);
        execute(changeset);
    }

    /**
     * Queues every given item for update. All target nodes must already exist, or the executor
     * throws NotFoundException before writing anything.
     */
    @Override
    public <T extends ConfigurationItem> void update(final T... entities) {
        ChangeSet changeset = new ChangeSet();
        changeset.setUpdateCis(Lists.newArrayList(entities));
        execute(changeset);
    }

    /**
     * Runs the referential integrity check before the real execution. The check applies the
     * deletion in an unsaved session and throws ItemInUseException if a reference recorded
     * beforehand still points at a deleted node. Only after it passes are the nodes removed and
     * saved.
     */
    @Override
    public void delete(final String... entityIds) {
        ChangeSet changeset = new ChangeSet();
        changeset.setDeleteCiIds(Lists.newArrayList(entityIds));
        checkReferentialIntegrity(changeset);
        execute(changeset);
    }

    /**
     * Applies the changeset and saves the session; this is the common end point of create, move,
     * rename, update and delete.
     */
    @Override
    public void execute(final ChangeSet changeset) {
        jcrTemplate.execute(new ChangeSetExecutor(changeset));
    }

    /**
     * Dry run of the changeset that leaves nothing persisted; it throws if a created item already
     * exists or a deleted item is still referenced.
     */
    @Override
    public void checkReferentialIntegrity(ChangeSet changeset) throws ItemInUseException, ItemAlreadyExistsException {
        jcrTemplate.execute(new ReferentialIntegrityChecker(changeset));
    }

    /**
     * Reads the full items through listEntities and returns a Guava transformed view. Each element
     * access builds a new ConfigurationItemData from the item's id and type, so the view holds no
     * copies of its own.
     */
    @Override
    public List<ConfigurationItemData> list(final SearchParameters parameters) {
        logger.debug("Listing node IDs with parameters {}.", parameters);

        Preconditions.checkNotNull(parameters);
        return Lists.transform(listEntities(parameters), new Function<ConfigurationItem, ConfigurationItemData>() {
            @Override
            public ConfigurationItemData apply(ConfigurationItem ci) {
                return new ConfigurationItemData(ci.getId(), ci.getType());
            }
        });
    }

    /**
     * Builds a query from the search parameters and turns its rows into items within one template
     * callback, so all node reads share that session.
     */
    @Override
    public <T extends ConfigurationItem> List<T> listEntities(final SearchParameters parameters) {
        logger.debug("Listing nodes with parameters {}.", parameters);

        Preconditions.checkNotNull(parameters, "parameters is null");

        return this.jcrTemplate.execute(new JcrCallback<List<T>>() {
            public List<T> doInJcr(Session session) throws IOException, RepositoryException {
                final QueryResult result = new SearchQueryBuilder(parameters).build(session).execute();
                return getOrderedEntities(parameters, session, result);
            }
        });
    }

    /**
     * Keeps the row order of the query result. Each row's node under the selector "ci" is read
     * with no WorkDir. A row that throws RepositoryException is dropped, so the list can be
     * shorter than the row count. The unchecked cast relies on the caller's T matching the stored
     * types.
     */
    @SuppressWarnings("unchecked")
    private <T extends ConfigurationItem> List<T> getOrderedEntities(SearchParameters parameters, Session session, QueryResult result)
            throws RepositoryException, IOException {
        List<ConfigurationItem> results = Lists.newArrayList();
        RowIterator iterator = result.getRows();
        while (iterator.hasNext()) {
            try {
                Row row = iterator.nextRow();
                Node node = row.getNode("ci");
                ConfigurationItem ci = NodeReader.read(session, node, null);
                results.add(ci);
            } catch (RepositoryException e) {
                // rows that cannot be read are skipped
            }
        }
        return (List<T>) results;
    }

    /**
     * Walks the item's linear version line, from the root version onward, and turns each frozen
     * node into an item. The result therefore lists checkpointed states oldest first.
     */
    @Override
    public <T extends ConfigurationItem> List<T> getVersionHistory(final String id) {
        logger.debug("Retrieving version history for node {}.", id);

        return jcrTemplate.execute(new JcrCallback<List<T>>() {
            @SuppressWarnings("unchecked")
            @Override
            public List<T> doInJcr(final Session session) throws IOException, RepositoryException {
                List<ConfigurationItem> versions = Lists.newArrayList();
                VersionIterator versionIterator = session.getWorkspace().getVersionManager().getVersionHistory(JcrPathHelper.getAbsolutePathFromId(id)).getAllLinearVersions();
                while (versionIterator.hasNext()) {
                    Version version = versionIterator.nextVersion();
                    // The root version is created together with the history and holds no
                    // checkpointed state, so it is left out of the result.
                    if (version.getName().equals("jcr:rootVersion")) {
                        // Ignore
                    } else {
                        // The frozen node lives in version storage, not at the item's own path, so
                        // the id is reset to the requested one after reading.
                        ConfigurationItem ci = NodeReader.read(session, version.getFrozenNode(), null);
                        ci.setId(id);
                        versions.add(ci);
                    }
                }
                return (List<T>) versions;
            }
        });
    }

    /**
     * Applies the five kinds of change in a changeset against one session. When run as a callback
     * it saves the session; ReferentialIntegrityChecker runs it without saving.
     */
    private static class ChangeSetExecutor implements JcrCallback<Object> {
        private final ChangeSet changeset;

        ChangeSetExecutor(final ChangeSet changeset) {
            Preconditions.checkNotNull(changeset);
            this.changeset = changeset;
        }

        /**
         * Callback entry point: always executes with saving enabled and returns no result.
         */
        public Object doInJcr(final Session session) throws IOException, RepositoryException {
            execute(session, true);
            return null;
        }

        /**
         * Executes a changeset, optionally saving the session.
         *
         * @param session The session to execute the changeset against.
         * @param save    Whether to save the session.
         */
        public void execute(final Session session, final boolean save) throws RepositoryException {
            // Creates come before updates, so an update can target an item made in the same
            // changeset; deletes run last. Version histories are purged only after a successful
            // save, so a failed save leaves them in place. A ReferentialIntegrityException from
            // any step is reported as ItemInUseException naming every id queued for deletion.
            try {
                createEntities(changeset.getCreateCis(), session);

                updateEntities(changeset.getUpdateCis(), session);

                moveEntities(changeset.getMoveCis(), session);

                renameEntities(changeset.getRenameCis(), session);

                // The deleted nodes' version histories are collected even without saving, but they
                // are only removed when save is true.
                SortedMap<String, VersionHistory> nodeIdVersionHistoryMap = deleteEntities(changeset.getDeleteCiIds(), session);
                if (save) {
                    saveSession(session);
                    removeVersionHistories(nodeIdVersionHistoryMap);
                }
            } catch (ReferentialIntegrityException e) {
                throw new ItemInUseException(e, "Cannot delete configuration items [%s] because one of the configuration items, or one of their children, is still being referenced", Joiner.on(',').join(changeset.getDeleteCiIds()));
            }
        }

        /**
         * Works in two passes. The first creates every node in depth order and writes its basics;
         * the second runs the full write. No full write starts until every node of the batch
         * exists.
         */
        private void createEntities(final List<ConfigurationItem> entities, Session session) throws RepositoryException {
            if (!entities.isEmpty()) {
                logger.trace("Creating nodes...");
            }
            verifyEntitiesMeetCreationPreconditions(entities);
            // sort so that parents are created before their children
            Collections.sort(entities, new SortHierarchyComparator());
            List<NodeWriter> writers = Lists.newArrayList();
            for (ConfigurationItem entity : entities) {
                Node node = createNode(entity, session);
                NodeWriter writer = new NodeWriter(session, entity, node);
                writer.writeBasics();
                writers.add(writer);
            }
            writeEntities(writers);
        }

        /**
         * Validates the location, then adds the node under the root using the id as a relative
         * path. If a node with that name already exists and same-name siblings are allowed, the
         * new node gets index 2 or more. It is then removed from the unsaved session and
         * ItemAlreadyExistsException is thrown.
         */
        private Node createNode(final ConfigurationItem entity, Session session) throws RepositoryException {
            validateNodeStoredInCorrectPath(entity.getId(), entity.getType(), session);
            logger.debug("Creating node {}.", entity.getId());
            Node node = session.getRootNode().addNode(entity.getId());
            if (node.getIndex() != 1) {
                node.remove();

                throw new ItemAlreadyExistsException("Repository entity with ID [%s] already exists", entity.getId());
            }

            setMixins(entity, node);
            return node;
        }

        /**
         * Every node is fetched and checkpointed before any is written, so a missing id aborts
         * before any node is changed. Entities and the returned nodes are matched by list index.
         */
        private void updateEntities(final List<ConfigurationItem> entities, Session session) throws RepositoryException {
            if (!entities.isEmpty()) {
                logger.trace("Updating nodes...");
            }
            List<Node> nodesForUpdate = retrieveAndCheckpointNodesToBeUpdated(entities, session);

            for (int i = 0; i < entities.size(); i++) {
                updateNode(entities.get(i), nodesForUpdate.get(i), session);
            }
        }

        /**
         * Checkpointing before the write stores the node's pre-update state as a version, which
         * getVersionHistory later returns. The returned list has the same order as the entities.
         */
        private List<Node> retrieveAndCheckpointNodesToBeUpdated(List<ConfigurationItem> entities, Session session) throws RepositoryException {
            List<Node> nodesForUpdate = Lists.newArrayList();

            for (ConfigurationItem entity : entities) {
                Preconditions.checkNotNull(entity, "entity is null");
                Preconditions.checkNotNull(entity.getId(), "id is null");
                try {
                    Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(entity.getId()));
                    checkpoint(node, session);
                    nodesForUpdate.add(node);
                } catch (PathNotFoundException pnfe) {
                    throw new NotFoundException("Repository entity [%s] not found", entity.getId());
                }
            }
            return nodesForUpdate;
        }

        private void updateNode(final ConfigurationItem entity, final Node node, Session session) throws RepositoryException {
            logger.debug("Updating node {}.", entity.getId());

            new NodeWriter(session, entity, node).write();
        }

        /**
         * Each move must target an id other than the item's own. Any type other than
         * core.Directory must not have a NESTED root. The target is then validated against the
         * moved item's type, so its first path segment must match that type's root node name.
         */
        private void moveEntities(final List<Tuple<ConfigurationItem, String>> entities, Session session) throws RepositoryException {
            if (!entities.isEmpty()) {
                logger.debug("Moving nodes...");
            }
            for (Tuple<ConfigurationItem, String> entity : entities) {
                ConfigurationItem movedCi = entity.getA();
                String newParentId = entity.getB();
                Checks.checkArgument(!movedCi.getId().equals(newParentId), "Cannot move ci [%s] to same location", newParentId);
                if (!movedCi.getType().equals(Type.valueOf(Directory.class))) {
                    Checks.checkArgument(!DescriptorRegistry.getDescriptor(movedCi.getType()).getRoot().equals(Metadata.ConfigurationItemRoot.NESTED), "Can only move 'rooted' cis [%s]", movedCi.getType());
                }
                validateNodeStoredInCorrectPath(newParentId, movedCi.getType(), session);
                moveNode(JcrPathHelper.getAbsolutePathFromId(movedCi.getId()), JcrPathHelper.getAbsolutePathFromId(newParentId), session);
            }
        }

        /**
         * The new id keeps everything up to and including the last '/' and appends the new name.
         * For example, "R/dev/old" with "new" becomes "R/dev/new". An id with no '/' gives
         * lastIndexOf -1, so the whole id is replaced: "old" becomes "new".
         */
        private void renameEntities(final List<Tuple<String, String>> renames, Session session) throws RepositoryException {
            if (!renames.isEmpty()) {
                logger.trace("Renaming nodes...");
            }
            for (Tuple<String, String> entity : renames) {
                String oldName = entity.getA();
                String newId = oldName.substring(0, oldName.lastIndexOf('/') + 1) + entity.getB();
                moveNode(JcrPathHelper.getAbsolutePathFromId(oldName), JcrPathHelper.getAbsolutePathFromId(newId), session);
            }
        }

        /**
         * Refuses to overwrite: if a node already exists at the destination, checkState throws
         * IllegalStateException. The move stays pending in the session until it is saved.
         */
        private void moveNode(String oldId, String newId, Session session) throws RepositoryException {
            logger.debug("Moving/renaming node {} to {}", oldId, newId);
            Preconditions.checkState(!session.nodeExists(newId), "The destination id [%s] exists.", newId);
            session.move(oldId, newId);
        }

        /**
         * Deletes the nodes corresponding to the entity IDs, including their child nodes. The nodes and their children are
         * checkpointed before deletion.
         *
         * @param entityIds The IDs of the entities to delete.
         * @param session   The session used for deleting the entities.
         * @return Map containing one version history per deleted node.
         */
        @SuppressWarnings("unchecked")
        private SortedMap<String, VersionHistory> deleteEntities(final List<String> entityIds, Session session) throws RepositoryException {
            if (!entityIds.isEmpty()) {
                logger.trace("Deleting nodes...");
            }
            // An id with no node is simply missing from this list, so deleting an absent item is a
            // no-op.
            List<Node> nodesToBeDeleted = retrieveNodesToBeDeleted(entityIds, session);

            // TreeMap keeps the ids sorted, so a parent id such as "R/a" is purged before "R/a/b",
            // and an id reached twice is recorded only once.
            SortedMap<String, VersionHistory> nodeIdVersionHistoryMap = Maps.newTreeMap();

            //First checkpoint and retrieve version histories
            for (Node node : nodesToBeDeleted) {
                checkpointAndRetrieveVersionHistories(node, session, nodeIdVersionHistoryMap);
            }

            //Then delete the node
            for (Node node : nodesToBeDeleted) {
                deleteNode(node, session);
            }
            return nodeIdVersionHistoryMap;
        }

        /**
         * Ids are resolved to nodes in order. A null id fails with NullPointerException, and an id
         * whose path does not exist is skipped.
         */
        private List<Node> retrieveNodesToBeDeleted(final List<String> entityIds, final Session session) throws RepositoryException {
            List<Node> nodesToBeDeleted = Lists.newArrayList();

            for (String id : entityIds) {
                Preconditions.checkNotNull(id, "id is null");
                logger.trace("Retrieving node {} to delete it.", id);

                try {
                    nodesToBeDeleted.add(session.getNode(JcrPathHelper.getAbsolutePathFromId(id)));
                } catch (PathNotFoundException e) {
                    // swallow exception
                }
            }
            return nodesToBeDeleted;
        }

        /**
         * Recurses depth-first through every descendant, checkpointing each one and recording its
         * version history under the id derived from its path. The checkpoint requires each node to
         * be versionable, which setMixins ensures for nodes created here.
         */
        private void checkpointAndRetrieveVersionHistories(final Node node, final Session session, final SortedMap<String, VersionHistory> nodeIdVersionHistoryMap) throws RepositoryException {
            checkpoint(node, session);

            String id = JcrPathHelper.getIdFromAbsolutePath(node.getPath());
            logger.trace("Retrieving version history for node {} to delete it.", id);
            nodeIdVersionHistoryMap.put(id, session.getWorkspace().getVersionManager().getVersionHistory(node.getPath()));

            // Recursively retrieve children nodes
            NodeIterator nodes = node.getNodes();
            while (nodes.hasNext()) {
                checkpointAndRetrieveVersionHistories(nodes.nextNode(), session, nodeIdVersionHistoryMap);
            }
        }

        /**
         * Removing the node removes its whole subtree from the session; the change is persisted
         * only on save.
         */
        private void deleteNode(final Node node, final Session session) throws RepositoryException {
            logger.debug("Deleting node {}.", JcrPathHelper.getIdFromAbsolutePath(node.getPath()));
            node.remove();
        }

        /**
         * JCR checkpoint checks the node in, creating a new version, and checks it out again, so
         * the node stays editable after the snapshot.
         */
        private void checkpoint(Node node, Session session) throws RepositoryException {
            logger.trace("Checkpointing node {}.", JcrPathHelper.getIdFromAbsolutePath(node.getPath()));
            session.getWorkspace().getVersionManager().checkpoint(node.getPath());
        }

        private void saveSession(Session session) throws RepositoryException {
            logger.trace("Committing JCR session");
            session.save();
        }

        /**
         * Removes all version histories from the map.
         * */
        private void removeVersionHistories(final SortedMap<String, VersionHistory> nodeIdVersionHistoryMap) throws RepositoryException {
            logger.trace("Removing version histories that have become obsolete because their corresponding nodes or one of their ancestors was deleted.");
            for (Map.Entry<String, VersionHistory> nodeIdVersionHistory : nodeIdVersionHistoryMap.entrySet()) {
                String id = nodeIdVersionHistory.getKey();
                VersionHistory versionHistory = nodeIdVersionHistory.getValue();

                removeVersionHistory(id, versionHistory);
            }
        }

        /**
         * Removes every version except the root version, which JCR does not allow to be removed on
         * its own.
         */
        private void removeVersionHistory(String id, VersionHistory versionHistory) throws RepositoryException {
            logger.debug("Removing version history for node {}.", id);

            for (VersionIterator allVersions = versionHistory.getAllVersions(); allVersions.hasNext(); ) {
                Version version = allVersions.nextVersion();
                if (!version.getName().equals("jcr:rootVersion")) {
                    logger.trace("Removing version {} from version history for node {}.", version.getName(), id);
                    versionHistory.removeVersion(version.getName());
                }
            }
        }

        /**
         * Reports the index of a null entity or a null id so the caller can locate it in the
         * batch. A SourceArtifact without a file is rejected with an argument error.
         */
        private void verifyEntitiesMeetCreationPreconditions(final List<ConfigurationItem> entities) {
            for (int i = 0; i < entities.size(); i++) {
                ConfigurationItem entity = entities.get(i);
                Preconditions.checkNotNull(entity, "ci at index %s is null.", i);
                Preconditions.checkNotNull(entity.getId(), "ci at index %s has null id.", i);
                if (entity instanceof SourceArtifact) {
                    Checks.checkArgument(((SourceArtifact) entity).getFile() != null, "Artifact %s should have file", entity.getId());
                }
            }
        }

        /**
         * Enforces where an item of the given type may live, using the '/'-separated segments of
         * its id. core.Directory types need at least two segments, the first being any root node
         * name. Other non-NESTED types only need the first segment to equal their own root node
         * name, at any depth. NESTED types need a matching containment relation with an existing
         * configuration-item parent.
         */
        private void validateNodeStoredInCorrectPath(String entityId, Type type, Session session) throws RepositoryException {

            Checks.checkArgument(DescriptorRegistry.exists(type), "Unknown configuration item type %s", type);
            Descriptor descriptor = DescriptorRegistry.getDescriptor(type);
            // String.split drops trailing empty strings, so "R/" yields one segment, while "R/x"
            // yields two.
            String[] fullId = entityId.split("/");
            // Directories return or throw here, so their descriptor's own root is never consulted.
            // With a root node named R, "R/d" passes, "d" fails the length check and "X/d" fails
            // the root lookup.
            if (descriptor.isAssignableTo(Directory.class)) {
                Checks.checkArgument(fullId.length >= 2, "A core.Directory must be stored under a Root node, not under %s.", entityId);
                for (Metadata.ConfigurationItemRoot root : Metadata.ConfigurationItemRoot.values()) {
                    if (root.getRootNodeName().equals(fullId[0])) {
                        return;
                    }
                }
                throw new Checks.IncorrectArgumentException("A core.Directory must be stured under a valid Root node, not under %s.", entityId);
            }


            if (descriptor.getRoot() != Metadata.ConfigurationItemRoot.NESTED) {
                Checks.checkArgument(fullId[0].equals(descriptor.getRoot().getRootNodeName()), "Configuration item of type %s cannot be stored at %s. It should be stored under %s", type, entityId, descriptor.getRoot().getRootNodeName());
                return;
            }

            // A nested item needs at least three segments, for example "R/p/c", whose parent id is
            // "R/p".
            Checks.checkArgument(fullId.length >= 3, "Configuration item of type %s cannot be stored at %s. It should be stored under a valid parent node", type, entityId);
            String parentId = entityId.substring(0, entityId.lastIndexOf('/'));
            String parentPath = JcrPathHelper.getAbsolutePathFromId(parentId);
            // Checking nodeExists first avoids a PathNotFoundException, so a missing parent yields
            // the argument error below.
            Node parent = session.nodeExists(parentPath) ? session.getNode(parentPath) : null;
            Checks.checkArgument(parent != null, "Configuration item of type %s cannot be stored at %s. The parent does not exist", type, entityId);
            Checks.checkArgument(parent.isNodeType("deployit:configurationItem"), "Configuration item of type %s cannot be stored at %s. The parent is not a configuration item", type, entityId);
            // The parent's type name is read from its "$configuration.item.type" property to look
            // up its descriptor.
            Descriptor parentDescriptor = DescriptorRegistry.getDescriptor(parent.getProperty("$configuration.item.type").getString());

            // Accepted when the child declares a CI containment property whose referenced type the
            // parent is assignable to.
            for (PropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
                if (propertyDescriptor.getKind() == PropertyKind.CI && propertyDescriptor.isAsContainment()) {
                    if (parentDescriptor.isAssignableTo(propertyDescriptor.getReferencedType())) {
                        return;
                    }
                }
            }
            // Also accepted when the parent declares a SET_OF_CI containment property whose
            // referenced type the child is assignable to.
            for (PropertyDescriptor propertyDescriptor : parentDescriptor.getPropertyDescriptors()) {
                if (propertyDescriptor.getKind() == PropertyKind.SET_OF_CI && propertyDescriptor.isAsContainment()) {
                    if (descriptor.isAssignableTo(propertyDescriptor.getReferencedType())) {
                        return;
                    }
                }
            }


            throw new Checks.IncorrectArgumentException("Configuration item of type %s cannot be stored at %s. The parent cannot contain configuration items of this type", type, entityId);
        }


        /**
         * Artifacts additionally get deployit:artifact, and every node gets
         * deployit:configurationItem. Each node is also made referenceable and versionable;
         * versionable is required for checkpoint and for the version histories used by reads and
         * deletes. The names use JCR's expanded {namespace}local form.
         */
        private void setMixins(final ConfigurationItem entity, Node node) throws RepositoryException {

            if (entity instanceof Artifact) {
                node.addMixin("deployit:artifact");
                node.addMixin("deployit:configurationItem");
            } else {
                node.addMixin("deployit:configurationItem");
            }

            node.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable");
            node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
        }

        /**
         * Second pass of creation: runs the full write for each node in the sorted batch order.
         */
        private void writeEntities(List<NodeWriter> nodesToWrite) throws RepositoryException {
            for (NodeWriter nodeWriter : nodesToWrite) {
                nodeWriter.write();
            }
        }
    }

    /**
     * Orders items by path depth, measured as the number of '/' in the id. Counts are non-negative
     * and bounded by string length, so the subtraction cannot overflow. For example, "R/a" (1)
     * against "R/a/b" (2) gives -1.
     */
    private static class SortHierarchyComparator implements Comparator<ConfigurationItem> {

        public int compare(final ConfigurationItem o1, final ConfigurationItem o2) {
            return StringUtils.countOccurrencesOf(o1.getId(), "/") - StringUtils.countOccurrencesOf(o2.getId(), "/");
        }
    }

    /**
     * Dry-run validator. It performs the whole changeset in the caller's session without saving
     * and inspects the result, then discards the session state.
     */
    private static class ReferentialIntegrityChecker implements JcrCallback<Object> {
        private final ChangeSet changeset;

        ReferentialIntegrityChecker(final ChangeSet changeset) {
            Preconditions.checkNotNull(changeset);
            this.changeset = changeset;
        }

        @Override
        public Object doInJcr(Session session) throws IOException, RepositoryException {
            checkIfAnyOfTheEntitiesToBeCreatedAlreadyExists(session);

            // Retrieve references before deletion
            Multimap<String, PropertyRef> references = findReferencesToDeletedNodes(session);

            // Perform changeset without saving
            new ChangeSetExecutor(changeset).execute(session, false);

            // After execution check for remaining references
            try {
                // The finally block makes refresh(false) discard all pending changes from the dry
                // run even when a remaining reference is found.
                checkForRemainingReferencesToDeletedNodes(references, session);
            } finally {
                // Regardless reset session state
                session.refresh(false);
            }

            return null;
        }

        /**
         * Fails fast, before any change is applied, if any item queued for creation already has a
         * node at its path.
         */
        private void checkIfAnyOfTheEntitiesToBeCreatedAlreadyExists(Session session) throws RepositoryException {
            for (ConfigurationItem ci : changeset.getCreateCis()) {
                if (session.nodeExists(JcrPathHelper.getAbsolutePathFromId(ci.getId()))) {
                    throw new ItemAlreadyExistsException("Repository entity %s already exists", ci.getId());
                }
            }
        }

        /**
         * For each deleted id whose node exists, records every property that references the node:
         * its owning node's path, the property name and the node's identifier. Ids without a node
         * are skipped. An ArrayListMultimap keeps all references per id.
         */
        private Multimap<String, PropertyRef> findReferencesToDeletedNodes(Session session) throws RepositoryException {
            Multimap<String, PropertyRef> references = ArrayListMultimap.create();
            for (String id : changeset.getDeleteCiIds()) {
                if (!session.nodeExists(JcrPathHelper.getAbsolutePathFromId(id))) {
                    continue;
                }
                Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(id));
                PropertyIterator referenceIterator = node.getReferences();
                while (referenceIterator.hasNext()) {
                    Property property = referenceIterator.nextProperty();
                    Node parentNode = property.getParent();
                    references.put(id, new PropertyRef(parentNode.getPath(), property.getName(), node.getIdentifier()));
                }
            }
            return references;
        }

        /**
         * Runs after the unsaved execution. A reference counts as remaining only if its owning
         * node still exists, still has the property, and one of its values equals the deleted
         * node's identifier. For example, deleting X alone while Y.prop points at X fails, but
         * deleting X and Y together, or updating Y.prop away from X, passes.
         */
        private void checkForRemainingReferencesToDeletedNodes(Multimap<String, PropertyRef> references, Session session) throws RepositoryException {
            for (String id : references.keySet()) {
                for (PropertyRef ref : references.get(id)) {
                    if (session.nodeExists(ref.owningNode)) {
                        Node n = session.getNode(ref.owningNode);
                        // Node might exist, but not have the property
                        if (n.hasProperty(ref.property)) {
                            Property prop = n.getProperty(ref.property);
                            // Single-valued and multi-valued properties are both reduced to an
                            // array, so one loop compares every value.
                            Value values[] = prop.isMultiple() ? prop.getValues() : new Value[]{prop.getValue()};
                            for (Value value : values) {
                                if (value.getString().equals(ref.uuidOfReferencedNode)) {
                                    throw new ItemInUseException("Repository entity %s is still referenced by %s", id, ref.owningNode);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Snapshot of one reference, taken before the dry run, so it can still be checked once the
     * referenced node is gone from the session.
     */
    private static class PropertyRef {
        private String owningNode;
        private String property;
        private String uuidOfReferencedNode;

        PropertyRef(String owningNode, String property, String uuidOfReferencedNode) {
            this.owningNode = owningNode;
            this.property = property;
            this.uuidOfReferencedNode = uuidOfReferencedNode;
        }
    }

    /**
     * Static logger shared by the service and its static nested classes; being static, it is set
     * up when the class is initialized, before any of them runs.
     */
    private static Logger logger = LoggerFactory.getLogger(JcrRepositoryService.class);

}
