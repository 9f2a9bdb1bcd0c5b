/*
 * Writes a ConfigurationItem into a JCR node using the property names NodeReader reads.
 * writeBasics stores only the type name. write calls writeBasics first unless it has already run,
 * then stores artifact content, the non-transient property values and a last-modified time.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.io.Imploder;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.util.PasswordObfuscator;
import com.torrotro.overthere.OverthereFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.jackrabbit.value.ReferenceValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NodeWriter {
    private final Session session;
    private final ConfigurationItem item;
    private final Node node;
    /**
     * Set by writeBasics so that write does not store the type name a second time.
     */
    private boolean basicsWritten = false;

    NodeWriter(Session session, ConfigurationItem item, Node node) {
        this.session = session;
        this.item = item;
        this.node = node;
    }

    void writeBasics() throws RepositoryException {
        copyConfigurationItemTypeName();
        basicsWritten = true;
    }

    void write() throws RepositoryException {
        if(!basicsWritten) {
            writeBasics();
        }
        copyData();
        copyValuesIntoNode();
        copyMetadata();
    }

    private void copyConfigurationItemTypeName() throws RepositoryException {
        node.setProperty("$configuration.item.type", item.getType().toString());
    }

    /**
     * Only a SourceArtifact with a non-null file is stored. A FolderArtifact whose file is a
     * directory is zipped into memory by Imploder. Any other file is streamed as it is. The name
     * goes into "$filename" and the bytes into a Binary under "$data".
     */
    private void copyData() throws RepositoryException {
        if (item instanceof SourceArtifact) {
            OverthereFile file = ((Artifact)item).getFile();
            if (file != null) {
                node.setProperty("$filename", file.getName());
                InputStream is;
                if(item instanceof FolderArtifact && file.isDirectory()) {
                    try {
                        byte[] zippedContent = Imploder.implode(file);
                        is = new ByteArrayInputStream(zippedContent);
                    } catch (IOException e) {
                        throw new RuntimeIOException("Could not zip up the data in file " + file);
                    }
                } else {
                    is = file.getInputStream();
                }

                try {
                    Binary data = session.getValueFactory().createBinary(is);
                    node.setProperty("$data", data);
                } finally {
                    // The input stream is closed in the finally block whether or not createBinary
                    // or setProperty succeeds.
                    Closeables.closeQuietly(is);
                }
            }
        }
    }

    private void copyValuesIntoNode() throws RepositoryException {
        // Transient properties are filtered out before the loop, so they are never written or
        // removed.
        for (PropertyDescriptor propertyDescriptor : Collections2.filter(DescriptorRegistry.getDescriptor(item.getType()).getPropertyDescriptors(), new Predicate<PropertyDescriptor>() {
            public boolean apply(PropertyDescriptor propertyDescriptor) {
                return !propertyDescriptor.isTransient();
            }
        })) {
            // A null value removes any earlier stored property, so NodeReader then falls back to
            // the type's default instead of reading a stale value.
            if (propertyDescriptor.get(item) == null) {
                removePropertyFromNode(propertyDescriptor);
                continue;
            }

            // Password values are masked in the trace log.
            logger.trace("Writing property [{}] with value [{}]", propertyDescriptor.getFqn(), propertyDescriptor.isPassword() ? "********" : propertyDescriptor.get(item));
            switch (propertyDescriptor.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    copyPrimitivePropertyIntoNode(propertyDescriptor);
                    break;
                case SET_OF_STRING:
                    copyCollectionOfStringsPropertyIntoNode(propertyDescriptor);
                    break;
                case SET_OF_CI:
                    copyCollectionOfConfigurationItemsPropertyIntoNode(propertyDescriptor);
                    break;
                case LIST_OF_STRING:
                    copyCollectionOfStringsPropertyIntoNode(propertyDescriptor);
                    break;
                case LIST_OF_CI:
                    copyCollectionOfConfigurationItemsPropertyIntoNode(propertyDescriptor);
                    break;
                case CI:
                    copyConfigurationItemPropertyIntoNode(propertyDescriptor);
                    break;
                case MAP_STRING_STRING: {
                    copyMapPropertyIntoNode(propertyDescriptor);
                    break;
                }
                // Any kind not handled above throws instead of being skipped silently, unlike the
                // read path.
                default:
                    throw new IllegalArgumentException("Cannot convert property " + propertyDescriptor.getName() + " because it is of unsupported kind " + propertyDescriptor.getKind());
            }
        }
    }

    /**
     * Each entry is stored as one string value "key=value". For example, {a=1, b=2} becomes
     * ["a=1", "b=2"] in the map's key iteration order. A null map value is written as "key=null"
     * by string concatenation.
     */
    private void copyMapPropertyIntoNode(PropertyDescriptor propertyDescriptor) throws RepositoryException {
        Map<String,String> map = (Map<String,String>)propertyDescriptor.get(item);
        List<Value> values = Lists.newArrayList();
        for(String key : map.keySet()) {
            values.add(session.getValueFactory().createValue(key + "=" + map.get(key)));
        }
        Value[] propertyValues = values.toArray(new Value[values.size()]);
        node.setProperty(propertyDescriptor.getName(), propertyValues);

    }

    private void copyMetadata() throws RepositoryException {
        // Stamped with the current time on every write call.
        node.setProperty("$lastModified", Calendar.getInstance());
    }

    /**
     * Removing a property that was never set throws PathNotFoundException, which is caught so that
     * clearing an absent value does nothing.
     */
    private void removePropertyFromNode(PropertyDescriptor propertyDescriptor) throws RepositoryException {
        try {
            node.getProperty(propertyDescriptor.getName()).remove();
        } catch (PathNotFoundException e) {
            // Property hasn't been set, ignore.
        }
    }

    private void copyPrimitivePropertyIntoNode(PropertyDescriptor propertyDescriptor) throws RepositoryException {
        // The stored form is the value's toString. For example, Integer 8080 becomes "8080" and
        // Boolean true becomes "true". NodeReader hands these strings back to the descriptor.
        String stringValue = propertyDescriptor.get(item).toString();

        // check passwords and encrypt string
        if (propertyDescriptor.getKind() == PropertyKind.STRING && propertyDescriptor.isPassword()) {
            stringValue = PasswordObfuscator.ensureEncrypted(stringValue);
        }

        node.setProperty(propertyDescriptor.getName(), stringValue);
    }

    private void copyCollectionOfStringsPropertyIntoNode(PropertyDescriptor propertyDescriptor) throws RepositoryException {
        ValueFactory vf = session.getValueFactory();
        Collection<?> values = convertObjectValueToCollection(propertyDescriptor, propertyDescriptor.get(item));
        List<Value> stringValues = Lists.newArrayList();
        // Every element must be a String, or the whole write fails with IllegalArgumentException.
        // Lists keep their order and sets follow their iteration order.
        for (Object object : values) {
            if (object instanceof String) {
                stringValues.add(vf.createValue((String) object));
            } else {
                throw new IllegalArgumentException("Element in property " + propertyDescriptor.getName() + " of repository entity " + item.getId() + " is not a String: " + object);
            }
        }
        Value[] propertyValues = stringValues.toArray(new Value[stringValues.size()]);
        node.setProperty(propertyDescriptor.getName(), propertyValues);
    }

    private void copyConfigurationItemPropertyIntoNode(PropertyDescriptor propertyDescriptor) throws RepositoryException {
        // A containment reference is stored by the node tree, which NodeReader rebuilds from the
        // parent node, so no property is written.
        if (propertyDescriptor.isAsContainment()) {
            return;
        }
        ConfigurationItem dependency = (ConfigurationItem) propertyDescriptor.get(item);
        String id  = dependency.getId();
        // The dependency must already exist in the session at the path built from its id, or
        // getNode throws PathNotFoundException. Setting a Node value stores a reference to it.
        Node dependencyNode = session.getNode(JcrPathHelper.getAbsolutePathFromId(id));
        node.setProperty(propertyDescriptor.getName(), dependencyNode);
    }

    private void copyCollectionOfConfigurationItemsPropertyIntoNode(PropertyDescriptor propertyDescriptor) throws RepositoryException {
        // Same as the single CI case. Containment collections are left to the node tree, and every
        // other element must be a ConfigurationItem whose node already exists, stored as a
        // ReferenceValue.
        if (propertyDescriptor.isAsContainment()) {
            return;
        }
        Collection<?> values = convertObjectValueToCollection(propertyDescriptor, propertyDescriptor.get(item));
        List<Value> referenceValues = Lists.newArrayList();
        for (Object object : values) {
            if (object instanceof ConfigurationItem) {
                String id = ((ConfigurationItem) object).getId();
                Node dependencyNode = session.getNode(JcrPathHelper.getAbsolutePathFromId(id));
                referenceValues.add(new ReferenceValue(dependencyNode));
            } else {
                throw new IllegalArgumentException("Element in property " + propertyDescriptor.getName() + " of repository entity " + item.getId() + " is not a ConfigurationItem: " + object);
            }
        }
        Value[] propertyValues = referenceValues.toArray(new Value[referenceValues.size()]);
        node.setProperty(propertyDescriptor.getName(), propertyValues);
    }

    /**
     * Collection kinds must hold a Collection at runtime; anything else throws
     * IllegalArgumentException naming the property and item id.
     */
    private Collection<?> convertObjectValueToCollection(PropertyDescriptor propertyDescriptor, Object object) {
        Collection<?> values;
        if (object instanceof Collection) {
            values = (Collection<?>) object;
        } else {
            throw new IllegalArgumentException("Property " + propertyDescriptor.getName() + " of repository entity " + item.getId() + " is not a Collection: " + object);
        }
        return values;
    }

    private static final Logger logger = LoggerFactory.getLogger(NodeWriter.class);
}
