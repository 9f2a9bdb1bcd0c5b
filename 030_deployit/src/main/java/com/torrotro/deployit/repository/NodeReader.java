/*
 * Builds a ConfigurationItem from a JCR node and, when a work directory is given, writes artifact
 * content from the node to local files. The static read holds a shared NodeReaderContext and
 * creates a reader per node. The reader takes the type from the node, makes an instance through
 * the DescriptorRegistry, and stores it in the context under the node identifier before copying
 * values. Values of CI kinds are read by calling the static read again with the same session and
 * work directory, so one graph of nodes gives one graph of instances. Artifact content is copied
 * last.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.InputSupplier;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.io.Exploder;
import com.torrotro.deployit.io.FileWithoutContent;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.util.PasswordObfuscator;
import com.torrotro.overthere.local.LocalFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;
import javax.jcr.query.InvalidQueryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NodeReader {
    private Session session;
    private Node node;
    private final WorkDir workDir;
    private NodeReaderContext context;

    static <T extends ConfigurationItem> T read(Session session, Node node, WorkDir workDir) throws RepositoryException {
        // Nested reads of referenced nodes come back through this method, so each hold is matched
        // by a release in the finally block, even when reading throws.
        NodeReaderContext context = NodeReaderContext.get().hold();
        try {
            return new NodeReader(session, node, workDir, context).read();
        } finally {
            context.release();
        }
    }

    private NodeReader(Session session, Node node, WorkDir workDir, NodeReaderContext context) {
        this.session = session;
        this.node = node;
        this.workDir = workDir;
        this.context = context;
    }

    /**
     * When the context already has this node, the existing instance is returned without copying
     * values again. Only missing artifact content is filled in. Example: a SourceArtifact first
     * read with a null workDir gets a FileWithoutContent; a later read of the same node with a
     * workDir gets here, passes the check, and copyData copies the real bytes. A DerivedArtifact
     * whose file is still null is treated the same way.
     */
    private <T extends ConfigurationItem> T read() throws RepositoryException {
        String id = JcrPathHelper.getIdFromAbsolutePath(node.getPath());
        logger.trace("{} loading with workdir {}", id, workDir);
        if (context.hasItem(node.getIdentifier())) {
            ConfigurationItem item = context.get(node.getIdentifier());
            Descriptor descriptor = DescriptorRegistry.getDescriptor(item.getType());
            if (descriptor.isAssignableTo(SourceArtifact.class) && workDir != null && ((SourceArtifact) item).getFile() instanceof FileWithoutContent) {
                    copyData(item, descriptor);
            } else if (descriptor.isAssignableTo(DerivedArtifact.class) && workDir != null && ((DerivedArtifact) item).getFile() == null) {
                copyData(item, descriptor);
            }
            return (T) item;
        }

        // NodeWriter stores the type name under this property, so a node without it throws from
        // getProperty.
        Type type = Type.valueOf(node.getProperty("$configuration.item.type").getString());
        // A type that no loaded descriptor knows cannot be instantiated, so the read fails with a
        // warning and a RepositoryException instead of giving a partial item.
        if (!type.exists()) {
            logger.warn("While trying to read node [{}] its type [{}] was not found in any plugin. " +
                    "Please make sure the required plugin is installed.", node.getPath(), type);
            throw new RepositoryException(String.format("Unknown type [%s] while reading node [%s]", type, node.getPath()));
        }
        Descriptor descriptor = DescriptorRegistry.getDescriptor(type);
        ConfigurationItem item = descriptor.newInstance();
        item.setId(id);

        // Registering before copyValues matters. A CI reference that leads back to this node,
        // directly or through other nodes, then returns this partly filled instance instead of
        // recursing without end.
        context.put(node.getIdentifier(), item);
        copyValues(item, descriptor);
        copyData(item, descriptor);

        return (T) item;
    }

    /**
     * Handles three cases. A SourceArtifact with a workDir gets its stored bytes written to a new
     * local file. A SourceArtifact without a workDir gets only its file name. A DerivedArtifact
     * with a workDir gets a derived file when it has a source artifact. Any other type is left
     * unchanged.
     */
    private <T extends ConfigurationItem> void copyData(T item, Descriptor descriptor) throws RepositoryException {
        if (descriptor.isAssignableTo(SourceArtifact.class) && workDir != null) {
            // The "$filename" and "$data" properties match the ones NodeWriter.copyData sets.
            String filename = node.getProperty("$filename").getString();
            LocalFile localFile = workDir.newFile(filename);

            Binary data = node.getProperty("$data").getBinary();
            try {
                logger.debug("Reading Source Artifact {} of type {} data.", item.getId(), descriptor);
                // Folder artifacts get a directory, and the stored binary is extracted into it by
                // Exploder. Other artifacts get the bytes copied into a single file.
                if (descriptor.isAssignableTo(FolderArtifact.class)) {
                    localFile.mkdir();
                    try {
                        Exploder.explode(createInputSupplier(data), localFile.getFile());
                    } catch (IOException e) {
                        // The checked IOException is wrapped in RuntimeIOException with the item
                        // id and target path.
                        throw new RuntimeIOException("Could not extract data from " + item.getId() + " to directory " + localFile.getPath(), e);
                    }
                } else {
                    OutputStream os = localFile.getOutputStream();
                    try {
                        ByteStreams.copy(createInputSupplier(data), os);
                    } catch (IOException e) {
                        throw new RuntimeIOException("Could not copy data from " + item.getId() + " to file " + localFile.getPath(), e);
                    } finally {
                        // The output stream is closed quietly in the finally block, so a close
                        // failure cannot hide the copy exception.
                        Closeables.closeQuietly(os);
                    }
                }
            } finally {
                // The binary is disposed in the outer finally block on success and on every
                // failure path.
                data.dispose();
            }
            ((Artifact) item).setFile(localFile);
        } else if (descriptor.isAssignableTo(SourceArtifact.class)) {
            String filename = node.getProperty("$filename").getString();
            ((Artifact) item).setFile(new FileWithoutContent(filename));
        } else if (descriptor.isAssignableTo(DerivedArtifact.class) && workDir != null) {
            DerivedArtifact artifact = (DerivedArtifact) item;
            // With no source artifact the file stays null, and a later read of the same node with
            // a workDir tries again.
            if (artifact.getSourceArtifact() != null) {
                artifact.setFile(DerivedArtifactFile.create(artifact));
            }
        }
    }
    /**
     * Adapts the JCR Binary to Guava's InputSupplier. Each getInput call asks the binary for a
     * stream, and a RepositoryException becomes an IOException so the Guava copy and Exploder
     * calls can report it.
     */
    private InputSupplier<InputStream> createInputSupplier(final Binary binary) {
        return new InputSupplier<InputStream>() {
            public InputStream getInput() throws IOException {
                try {
                    return binary.getStream();
                } catch (RepositoryException e) {
                    throw new IOException("Could not get inputstream from node.");
                }
            }
        };
    }

    /**
     * Walks every property descriptor of the type and fills the item from the node by property
     * kind. Properties that are skipped keep whatever value newInstance gave them.
     */
    private <T extends ConfigurationItem> void copyValues(T item, Descriptor descriptor) throws RepositoryException {
        for (PropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
            // Containment properties are not stored as node properties; they come from the node
            // tree. So they are read even when the node has no property of that name.
            if (!node.hasProperty(propertyDescriptor.getName()) && !propertyDescriptor.isAsContainment()) {
                logger.trace("Repository node [{}] does not contain value for (non-containment) property [{}]. Using the default value.", item.getId(), propertyDescriptor);
                continue;
            }

            // Transient properties are never read. NodeWriter filters them out, so finding one
            // stored gives a warning.
            if (propertyDescriptor.isTransient()) {
                if (node.hasProperty(propertyDescriptor.getName())) {
                    logger.warn("Repository node [{}] contains transient property [{}] which should not have been persisted.", item.getId(), propertyDescriptor);
                }
                logger.trace("Not attempting to read transient property [{}] from repository node [{}]. Using the default value.", propertyDescriptor, item.getId());
                continue;
            }

            // There is no default branch, so a kind not listed here is skipped and keeps its
            // default value.
            switch (propertyDescriptor.getKind()) {
                case MAP_STRING_STRING: {
                    copyMapPropertyFromNode(item, propertyDescriptor);
                    break;
                }
                case INTEGER:
                case BOOLEAN:
                case STRING:
                case ENUM: {
                    setPrimitiveProperty(item, propertyDescriptor);
                    break;
                }
                case CI: {
                    setConfigurationItemProperty(item, propertyDescriptor);
                    break;
                }
                case LIST_OF_CI: {
                    Collection<ConfigurationItem> ciList = getCollectionOfConfigurationItemValues(item, propertyDescriptor);
                    // List kinds keep the order in which values were read. Set kinds are put into
                    // a HashSet, which drops duplicates and does not keep that order.
                    propertyDescriptor.set(item, Lists.newArrayList(ciList));
                    break;
                }
                case SET_OF_CI: {
                    Collection<ConfigurationItem> ciSet = getCollectionOfConfigurationItemValues(item, propertyDescriptor);
                    propertyDescriptor.set(item, Sets.newHashSet(ciSet));
                    break;
                }
                case LIST_OF_STRING: {
                    Collection<String> stringList = getCollectionOfStringValues(item, propertyDescriptor);
                    propertyDescriptor.set(item, Lists.newArrayList(stringList));
                    break;
                }
                case SET_OF_STRING: {
                    Collection<String> stringSet = getCollectionOfStringValues(item, propertyDescriptor);
                    propertyDescriptor.set(item, Sets.newHashSet(stringSet));
                    break;
                }
            }
        }
    }

    private <T extends ConfigurationItem> void copyMapPropertyFromNode(T item, PropertyDescriptor propertyDescriptor) throws RepositoryException {
        // The map is stored as a multi-valued property of "key=value" strings by NodeWriter, and
        // JcrUtils.readMap turns it back into a map.
        propertyDescriptor.set(item, JcrUtils.readMap(node.getProperty(propertyDescriptor.getName())));
    }

    private <T extends ConfigurationItem> void setConfigurationItemProperty(T item, PropertyDescriptor propertyDescriptor) throws RepositoryException {
        Node childNode;
        // A containment CI property takes the parent node as its value. A plain reference is
        // resolved from the identifier stored in the property.
        if (propertyDescriptor.isAsContainment()) {
            childNode = node.getParent();
        } else {
            Value value = node.getProperty(propertyDescriptor.getName()).getValue();
            childNode = NodeUtils.getReferencedCiNode(node, value, session);
        }
        // The recursive read shares this thread's context and workDir, so a CI reached twice is
        // the same instance.
        ConfigurationItem ci = NodeReader.read(session, childNode, workDir);
        propertyDescriptor.set(item, ci);
    }

    private <T extends ConfigurationItem> Collection<ConfigurationItem> getCollectionOfConfigurationItemValues(T item,
                                                                                                               PropertyDescriptor propertyDescriptor) throws RepositoryException, InvalidQueryException, ValueFormatException, PathNotFoundException {
        Collection<ConfigurationItem> configurationItems = Lists.newArrayList();
        // Contained items are found by querying for nodes whose parent is this item's id and whose
        // type is the referenced type. The result follows the query order.
        if (propertyDescriptor.isAsContainment()) {
            SearchParameters searchParameters = new SearchParameters().setParent(item.getId()).setType(propertyDescriptor.getReferencedType());
            NodeIterator iterator = new SearchQueryBuilder(searchParameters).build(session).execute().getNodes();
            while (iterator.hasNext()) {
                // This local variable hides the node field only inside the loop; the field still
                // points at the node being read.
                Node node = iterator.nextNode();
                ConfigurationItem ci = NodeReader.read(session, node, workDir);
                configurationItems.add(ci);
            }
        } else {
            // Non-containment collections are multi-valued reference properties, each value
            // resolved in stored order and read recursively.
            Value[] values = node.getProperty(propertyDescriptor.getName()).getValues();
            for (Value value : values) {
                Node childNode = NodeUtils.getReferencedCiNode(node, value, session);
                ConfigurationItem ci = NodeReader.read(session, childNode, workDir);
                configurationItems.add(ci);
            }
        }
        return configurationItems;
    }

    private <T extends ConfigurationItem> Collection<String> getCollectionOfStringValues(T item, PropertyDescriptor propertyDescriptor)
            throws ValueFormatException, RepositoryException, PathNotFoundException {
        Collection<String> values = Lists.newArrayList();
        // Every stored value is read as a string; an empty multi-valued property gives an empty
        // collection.
        for (Value value : node.getProperty(propertyDescriptor.getName()).getValues()) {
            values.add(value.getString());
        }
        return values;
    }

    private <T extends ConfigurationItem> void setPrimitiveProperty(T item, PropertyDescriptor propertyDescriptor) throws RepositoryException {
        // Every primitive kind, INTEGER, BOOLEAN and ENUM included, is handed to the descriptor as
        // the stored string.
        String propertyValue = node.getProperty(propertyDescriptor.getName()).getString();
        // Only STRING properties flagged as passwords go through the ensureDecrypted step,
        // matching ensureEncrypted in NodeWriter.
        if (propertyDescriptor.getKind() == PropertyKind.STRING && propertyDescriptor.isPassword()) {
            propertyValue = PasswordObfuscator.ensureDecrypted(propertyValue);  // decrypt string
        }
        propertyDescriptor.set(item, propertyValue);
    }

    private static final Logger logger = LoggerFactory.getLogger(NodeReader.class);
}
