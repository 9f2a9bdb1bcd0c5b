/*
 * Stores, reads, updates, deletes and searches repository entities as JCR nodes whose path comes
 * from the entity id, running each operation in a callback that the injected JcrTemplate calls
 * with a Session. Creation first checks every entity's arguments, then for each one checks that
 * its id path fits the type descriptor's root or containment rules. It then adds the node, sets
 * mixins and writes properties with EntityNodeWriter, saving once after the loop. Update and
 * delete record a version checkpoint of the node before changing it. Reads and searches turn nodes
 * back into entities with EntityNodeReader, and searches keep one entity per id.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyType;
import com.torrotro.deployit.typedescriptor.ConfigurationItemTypeDescriptorRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;
import javax.jcr.query.RowIterator;
import javax.jcr.version.VersionManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcrRepositoryService implements RepositoryService {

    @Autowired
    private JcrTemplate jcrTemplate;

    @Autowired
    private ConfigurationItemTypeDescriptorRepository descriptorRepository;

    @Override
    public <T extends RepositoryObjectEntity> void create(final T... entities) {
        // Every entity is checked before any node is added, so a null or invalid entity anywhere
        // in the array fails the call before a session is used.
        verifyEntitiesMeetCreationPreconditions(entities);
        createEntities(entities);
    }

    private void verifyEntitiesMeetCreationPreconditions(RepositoryObjectEntity[] entities) {
        for (int i = 0; i < entities.length; i++) {
            RepositoryObjectEntity entity = entities[i];
            Preconditions.checkNotNull(entity, "entity at index %s is null.", i);
            Preconditions.checkNotNull(entity.getId(), "entity at index %s has null id.", i);
            // Artifacts must carry data when created; update does not repeat this check.
            if (entity instanceof ArtifactEntity) {
                Preconditions.checkArgument(((ArtifactEntity) entity).containsData(), "Artifact %s should contain data", entity.getId());
            }
        }
    }

    private <T extends RepositoryObjectEntity> void createEntities(final T[] entities) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                for (RepositoryObjectEntity entity : entities) {
                    createNode(session, entity);
                }
                // One save after the loop persists all new nodes together; an exception from any
                // createNode propagates out of the callback before this save is reached.
                session.save();
                return null;
            }
        });
    }

    private void createNode(Session session, RepositoryObjectEntity entity) throws RepositoryException {
        validateNodeStoredInCorrectPath(session, entity);
        Node node = session.getRootNode().addNode(entity.getId());
        // JCR can allow same-name siblings, so adding a name that already exists may give a node
        // with index 2 or more instead of failing; any index other than 1 means the id was taken,
        // so the just-added node is removed and the call fails.
        int index = node.getIndex();
        if (index != 1) {
            node.remove();
            throw new ItemAlreadyExistsException("Repository entity with ID [%s] already exists", entity.getId());
        }

        // The mixin types depend on the entity kind; an unsupported kind throws here, after the
        // node was added but before any save.
        setMixins(entity, node);
        new EntityNodeWriter(session, entity, node).write();
    }

    @Override
    public <T extends RepositoryObjectEntity> T read(String id) {
        Preconditions.checkNotNull(id, "id is null");
        return read(id, false);
    }

    @Override
    public <T extends RepositoryObjectEntity> T readFully(String id) {
        Preconditions.checkNotNull(id, "id is null");
        return read(id, true);
    }

    /**
     * The fully flag is passed straight to EntityNodeReader; it is the only difference between
     * read and readFully.
     */
    private <T extends RepositoryObjectEntity> T read(final String id, final boolean fully) {
        Preconditions.checkNotNull(id, "id is null");
        return (T) jcrTemplate.execute(new JcrCallback<T>() {
            @Override
            public T doInJcr(Session session) throws IOException, RepositoryException {
                try {
                    Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(id));
                    return (T) new EntityNodeReader(session, node, fully).getEntity();
                } catch (PathNotFoundException exc) {
                    // A missing path becomes NotFoundException with the JCR exception kept as its
                    // cause.
                    throw new NotFoundException(exc, "Repository entity [%s] not found", id);
                }
            }
        });
    }

    @Override
    public <T extends RepositoryObjectEntity> void update(final T entity) {
        Preconditions.checkNotNull(entity, "entity is null");
        Preconditions.checkNotNull(entity.getId(), "id is null");
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                try {
                    Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(entity.getId()));
                    // The checkpoint is taken before the write, so the entity's previous state is
                    // kept as a version; this needs the versionable mixin that setMixins adds at
                    // creation.
                    checkpoint(session, node);
                    new EntityNodeWriter(session, entity, node).write();

                    session.save();
                } catch (PathNotFoundException exc) {
                    throw new NotFoundException("Repository entity [%s] not found", entity.getId());
                }

                return null;
            }
        });
    }

    @Override
    public boolean delete(final String id) {
        Preconditions.checkNotNull(id, "id is null");
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(Session session) throws IOException, RepositoryException {
                try {
                    Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(id));
                    // The archetype check is made before removal, while the node can still be
                    // inspected, so the error message can be chosen after save fails.
                    boolean isArchetype = isAnArchetype(node);
                    checkpoint(session, node);
                    try {
                        node.remove();
                        session.save();
                    } catch (ReferentialIntegrityException integrityException) {
                        if (isArchetype) {
                            throw new ItemInUseException("Can't delete archetype [%s] which is in use by any configuration items", id);
                        }
                        throw new ItemInUseException(integrityException, "ConfigurationItem with id [%s] is still referenced, cannot be deleted.", id);
                    }
                } catch (PathNotFoundException ignored) {
                    // A missing id returns false instead of throwing, so the result tells whether
                    // anything was removed.
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    public List<String> list(SearchParameters parameters) {
        Preconditions.checkNotNull(parameters);
        // Full entities are loaded and only their ids kept, in the order listEntities returns
        // them.
        List<RepositoryObjectEntity> entities = listEntities(parameters);
        List<String> entityIds = Lists.newArrayList();
        for (RepositoryObjectEntity each : entities) {
            entityIds.add(each.getId());
        }
        return entityIds;
    }

    @Override
    public <T extends RepositoryObjectEntity> List<T> listEntities(final SearchParameters parameters) {
        Preconditions.checkNotNull(parameters, "parameters is null");
        return jcrTemplate.execute(new JcrCallback<List<T>>() {
            @Override
            public List<T> doInJcr(Session session) throws IOException, RepositoryException {
                Query query = new SearchQueryBuilder(descriptorRepository, parameters).build(session);
                QueryResult queryResult = query.execute();
                // The LinkedHashMap keyed by id keeps first-seen order while letting a later row
                // replace an older entity; rows for id "Env/a" modified at T1 and then T2 (T2
                // after T1) leave only the T2 entity, in the first row's position.
                Map<String, T> entities = new LinkedHashMap<String, T>();
                RowIterator iterator = queryResult.getRows();
                while (iterator.hasNext()) {
                    try {
                        // Each row's node is taken under the selector name SearchQueryBuilder
                        // gives the configuration item.
                        Node each = iterator.nextRow().getNode(SearchQueryBuilder.CI_SELECTOR_NAME);
                        T entity = new EntityNodeReader(session, each, false).getEntity();
                        if (entityNotFoundYetOrNewerThenEntityAlreadyFound(entities, entity)) {
                            entities.put(entity.getId(), entity);
                        }
                    } catch (RepositoryException rre) {
                        // skip the entity if it cannot be transformed properly
                    }
                }
                return new ArrayList<T>(entities.values());
            }
        });
    }

    private <T extends RepositoryObjectEntity> boolean entityNotFoundYetOrNewerThenEntityAlreadyFound(Map<String, T> entities, T entity) {
        // before is strict, so when two rows with the same id have equal timestamps, the entity
        // found first is kept.
        return !entities.containsKey(entity.getId()) || (entities.get(entity.getId()).getLastModified().before(entity.getLastModified()));
    }

    @Override
    public boolean checkNodeExists(final String id) {
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(Session session) throws IOException, RepositoryException {
                // itemExists is true for a property at that path as well as a node.
                return session.itemExists(JcrPathHelper.getAbsolutePathFromId(id));
            }
        });
    }

    private <T extends RepositoryObjectEntity> void validateNodeStoredInCorrectPath(Session session, final T entity) throws RepositoryException {
        String id = entity.getId();
        String typeName = entity.getConfigurationItemTypeName();
        ConfigurationItemDescriptor desc = descriptorRepository.getDescriptorByType(typeName);
        Preconditions.checkNotNull(desc, "Unknown configuration item type %s", typeName);

        // Ids are split on "/"; an archetype must be exactly "Archetypes/<name>".
        String[] pathElements = id.split("/");
        if (entity instanceof ArchetypeEntity) {
            Checks.checkArgument(pathElements.length == 2 && pathElements[0].equals("Archetypes"),
                    "Archetype cannot be stored at %s. It should be stored under Archetypes", id);
        } else {
            if (desc.getRoot() == ConfigurationItemRoot.NESTED) {
                // Nested types need at least three elements, for example
                // "Infrastructure/host/child", whose parent must already exist as a configuration
                // item node.
                Checks.checkArgument(pathElements.length >= 3,
                        "Configuration item of type %s cannot be stored at %s. It should be stored under a valid parent node", typeName, id);

                // Cutting at the last '/' gives the parent id: "Infrastructure/host/child" becomes
                // "Infrastructure/host".
                String parentId = id.substring(0, id.lastIndexOf('/'));
                String parentPath = JcrPathHelper.getAbsolutePathFromId(parentId);
                Node parentNode = session.nodeExists(parentPath) ? session.getNode(parentPath) : null;
                Checks.checkArgument(parentNode != null,
                        "Configuration item of type %s cannot be stored at %s. The parent does not exist", typeName, id);
                Checks.checkArgument(parentNode.isNodeType("deployit:configurationItem"),
                        "Configuration item of type %s cannot be stored at %s. The parent is not a configuration item", typeName, id);

                String parentTypeName = parentNode.getProperty("$configuration.item.type").getString();
                ConfigurationItemDescriptor parentDescriptor = descriptorRepository.getDescriptorByType(parentTypeName);
                // Placement is accepted when the child declares a containment CI property whose
                // class matches the parent's type.
                for (ConfigurationItemPropertyDescriptor aPD : desc.getPropertyDescriptors()) {
                    if (aPD.getType() == ConfigurationItemPropertyType.CI && aPD.asContainment() && matchesType(parentDescriptor, aPD.getPropertyClassname())) {
                        return;
                    }
                }

                // Otherwise it is accepted when the parent declares a containment SET_OF_CIS
                // property whose member class matches the child's type; if neither case matches,
                // the exception below is thrown.
                for (ConfigurationItemPropertyDescriptor aPD : parentDescriptor.getPropertyDescriptors()) {
                    if (aPD.getType() == ConfigurationItemPropertyType.SET_OF_CIS && aPD.asContainment() && matchesType(desc, aPD.getCollectionMemberClassname())) {
                        return;
                    }
                }
                throw new Checks.IncorrectArgumentException("Configuration item of type %s cannot be stored at %s. The parent cannot contain configuration items of this type",
                        typeName, id);
            } else {
                // Non-nested types need exactly two elements, and the first must be the root node
                // name from the descriptor, as in "<root>/name".
                Checks.checkArgument(pathElements.length == 2 && pathElements[0].equals(desc.getRoot().getRootNodeName()),
                        "Configuration item of type %s cannot be stored at %s. It should be stored under %s",
                        typeName, id, desc.getRoot().getRootNodeName());
            }
        }
    }

    private boolean matchesType(ConfigurationItemDescriptor desc, String wantedType) {
        // A descriptor matches when the wanted name is its own type, one of its superclasses or
        // one of its interfaces.
        boolean isExactClass = wantedType.equals(desc.getType());
        boolean isSubClass = desc.getSuperClasses().contains(wantedType);
        boolean implementsInterface = desc.getInterfaces().contains(wantedType);
        return isExactClass || isSubClass || implementsInterface;
    }

    private <T extends RepositoryObjectEntity> void setMixins(final T entity, Node node) throws RepositoryException {
        if (entity instanceof ArtifactEntity) {
            node.addMixin("deployit:artifact");
            node.addMixin("deployit:configurationItem");
        } else if (entity instanceof ConfigurationItemEntity) {
            node.addMixin("deployit:configurationItem");
        } else if (entity instanceof ArchetypeEntity) {
            node.addMixin("deployit:archetype");
        } else {
            throw new IllegalArgumentException("Not supporting RepositoryEntity type " + entity.getClass().getName());
        }

        // Referenceable lets other nodes point at this one, which is what makes delete fail with
        // ReferentialIntegrityException; versionable is needed for the checkpoints taken in update
        // and delete.
        node.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable");
        node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
    }

    private boolean isAnArchetype(Node node) throws RepositoryException {
        NodeType[] mixinNodeTypes = node.getMixinNodeTypes();
        for (NodeType type : mixinNodeTypes) {
            if (type.getName().equals("deployit:archetype")) {
                return true;
            }
        }
        return false;
    }

    private void checkpoint(Session session, Node node) throws RepositoryException {
        VersionManager versionManager = session.getWorkspace().getVersionManager();
        // A JCR checkpoint checks the node in, which records a version, and then checks it out
        // again so it stays editable.
        versionManager.checkpoint(node.getPath());
    }

    static String generateJcrPropertyNameForNestedProperty(ConfigurationItemPropertyDescriptor nestedPd) {
        // The owning property's name and the nested property's name are joined with "_", so owner
        // "settings" and nested "port" give "settings_port".
        return nestedPd.getOwningPropertyDescriptor().getName() + "_" + nestedPd.getName();
    }
}
