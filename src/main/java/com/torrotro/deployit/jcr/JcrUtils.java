package com.torrotro.deployit.jcr;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.jackrabbit.value.StringValue;
import org.joda.time.DateTime;

public class JcrUtils {

    /**
     * Reads a multi-valued string property and transforms it into a {@code Map<String, String>}.
     *
     * @param map the property to be read
     * @return a {@link Map} representation of this property
     * @throws RepositoryException if reading the property fails
     * @throws IllegalStateException if the property is not multi-valued
     */
    public static Map<String, String> readMap(Property map) throws RepositoryException {
        // Each value is split at its first '='; a value without '=' maps to "". For example,
        // "a=b=c" reads as key "a", value "b=c". With duplicate keys, the last one wins.
        Map<String, String> result = Maps.newHashMap();
        Preconditions.checkState(map.isMultiple(), "The property [%s] should be multi-valued in order to read a Map<String, String>", map.getName());
        Value[] values = map.getValues();
        for (Value value : values) {
            String key = value.getString();
            int eqIndex = key.indexOf("=");
            String val = "";
            if (eqIndex > -1) {
                key = key.substring(0, eqIndex);
                val = value.getString().substring(eqIndex + 1);
            }
            result.put(key, val);
        }
        return result;
    }

    /**
     * Write a {@code Map<String, String>} to a multi-valued string property.
     *
     * @param property The node into which to write the map.
     * @param key      the key of the property
     * @param map      the map to be written
     * @throws RepositoryException if anything goes wrong with the JCR session.
     */
    public static void writeMap(Node property, String key, Map<String, String> map) throws RepositoryException {
        // Entries are stored as "key=value". A key containing '=' does not round-trip: key "a=b"
        // with value "c" reads back as key "a", value "b=c".
        List<StringValue> mapAsURLList = Lists.newArrayList();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            mapAsURLList.add(new StringValue(entry.getKey() + "=" + entry.getValue()));
        }
        property.setProperty(key, mapAsURLList.toArray(new Value[mapAsURLList.size()]));
    }

    /**
     * Skips "jcr:" system properties and "$"-prefixed internal ones such as $lastModified.
     */
    public static void forEachNonJcrProperty(Node node, Callback<Property> callback) throws RepositoryException {
        PropertyIterator propertyIterator = node.getProperties();
        while (propertyIterator.hasNext()) {
            Property prop = propertyIterator.nextProperty();
            if (!prop.getName().startsWith("jcr:") && !prop.getName().startsWith("$")) {
                callback.apply(prop);
            }
        }
    }

    /**
     * Removes only the properties forEachNonJcrProperty visits, so system and "$" properties
     * survive.
     */
    public static void clearProperties(Node node) throws RepositoryException {
        forEachNonJcrProperty(node, new Callback<Property>() {
            @Override
            public void apply(Property prop) throws RepositoryException {
                prop.remove();
            }
        });
    }

    /** The string value of a property the node must have. */
    public static String getProperty(Node node, String name) throws RepositoryException {
        return node.getProperty(name).getString();
    }

    /** The string value of the property, or null when the node has none. */
    public static String getOptionalProperty(Node node, String name) throws RepositoryException {
        return node.hasProperty(name) ? getProperty(node, name) : null;
    }

    /** The date of the property, or null when the node has none (a task that never started or completed). */
    public static DateTime getDate(Node node, String name) throws RepositoryException {
        return node.hasProperty(name) ? new DateTime(node.getProperty(name).getDate().getTime()) : null;
    }

    /** The number of the property, 0 when the node has none. */
    public static int getIntegerProperty(Node node, String name) throws RepositoryException {
        return node.hasProperty(name) ? (int) node.getProperty(name).getLong() : 0;
    }

    /** The child node of that name, added when the node has none. */
    public static Node getOrCreateChild(Node node, String name) throws RepositoryException {
        return node.hasNode(name) ? node.getNode(name) : node.addNode(name);
    }

    public static interface Callback<T> {
        void apply(T item) throws RepositoryException;
    }
}
