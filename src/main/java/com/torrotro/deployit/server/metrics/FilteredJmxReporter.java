/*
 * Publishes a MetricRegistry over JMX as a DynamicMBean with three kinds of members: one read-only
 * composite attribute per registry type, a writable boolean "enabled" attribute, and a "reset"
 * operation. getMBeanInfo builds the attribute list from the registry's current types.
 * getAttribute resolves either a whole type into CompositeData or a "type.key" path into a single
 * value. Both paths build their CompositeType from values normalized to Long or String, so each
 * declared item type matches its data. Types beginning with the jdbc.Statement. prefix are left
 * out of the metadata and refused on read.
 */
package com.torrotro.deployit.server.metrics;

import com.tqdev.metrics.core.MetricRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.InvalidKeyException;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfoSupport;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Exposes the metric registry over JMX, hiding the metric types that start with
 * {@code jdbc.Statement.}.
 */
public class FilteredJmxReporter implements DynamicMBean {
    /**
     * Name shared by the boolean flag in the metadata and by getAttribute and setAttribute.
     */
    private static final String ENABLED = "enabled";
    private static final String RESET = "reset";
    private static final String JDBC_STATEMENT_PREFIX = "jdbc.Statement.";

    private final MetricRegistry registry;
    /**
     * Stays an empty string; it is only passed as the MBeanInfo description.
     */
    private final String description;

    public FilteredJmxReporter(MetricRegistry registry) {
        this.registry = registry;
        this.description = "";
    }

    @Override
    public Object getAttribute(String attributeNameOrPath)
            throws AttributeNotFoundException, MBeanException, ReflectionException {
        if (attributeNameOrPath == null || attributeNameOrPath.trim().isEmpty()) {
            throw new RuntimeOperationsException(
                    new IllegalArgumentException("attributeNameOrPath cannot be null or empty"),
                    "Cannot call getAttribute with null or empty attribute name or attribute path");
        }

        // This check compares the name as given; only the registry lookups below use the trimmed
        // name.
        if (ENABLED.equals(attributeNameOrPath)) {
            return registry.isEnabled();
        }

        String attribute = attributeNameOrPath.trim();
        // Because the match is a prefix match, this refuses both an excluded type and any
        // "type.key" path beneath it.
        if (isExcludedType(attribute)) {
            throw new AttributeNotFoundException("Cannot find attribute name or attribute path: " + attribute);
        }

        // A whole type wins over a path split, so a name that is itself a registered type always
        // returns its composite, even if it contains dots.
        if (registry.hasType(attribute)) {
            return buildCompositeData(attribute);
        }

        // The split is at the last dot, so a type may contain dots: "jdbc.Connection.open.count"
        // becomes type "jdbc.Connection.open" and key "count". The bounds check needs a non-empty
        // type and a non-empty key.
        int separator = attribute.lastIndexOf('.');
        if (separator > 0 && separator < attribute.length() - 1) {
            String type = attribute.substring(0, separator);
            String key = attribute.substring(separator + 1);
            if (isExcludedType(type)) {
                throw new AttributeNotFoundException("Cannot find attribute name or attribute path: " + attribute);
            }
            if (registry.has(type, key)) {
                // Returns the registry value as stored, without the Long/String normalization used
                // in composites.
                return registry.get(type, key);
            }
            // When the type exists but the key does not, this throws the unchecked open-data
            // InvalidKeyException rather than AttributeNotFoundException.
            if (registry.hasType(type)) {
                throw new InvalidKeyException(
                        String.format("Key=%s is not an existing item name for CompositeData attribute=%s", key, type));
            }
        }

        throw new AttributeNotFoundException("Cannot find attribute name or attribute path: " + attribute);
    }

    @Override
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        if (attribute == null) {
            throw new RuntimeOperationsException(new IllegalArgumentException("attribute cannot be null"),
                    "Cannot call setAttribute with null attribute");
        }
        if (attribute.getName() == null) {
            throw new RuntimeOperationsException(new IllegalArgumentException("attribute name cannot be null"),
                    "Cannot call setAttribute with null attribute name");
        }
        // "enabled" is the only writable name. The instanceof check also refuses a null value.
        if (ENABLED.equals(attribute.getName())) {
            Object value = attribute.getValue();
            if (!(value instanceof Boolean)) {
                throw new InvalidAttributeValueException(ENABLED + " must be a Boolean");
            }
            registry.setEnabled((Boolean) value);
            return;
        }
        throw new AttributeNotFoundException("No writable attribute has been found");
    }

    @Override
    public AttributeList getAttributes(String[] attributeNames) {
        if (attributeNames == null) {
            throw new RuntimeOperationsException(new IllegalArgumentException("attributeNames[] cannot be null"),
                    "Cannot call getAttributes with null attribute names");
        }
        AttributeList attributes = new AttributeList();
        // Only the three checked exceptions are skipped. A null or blank name, or a missing key
        // under an existing type, throws an unchecked exception out of the whole call.
        for (String attributeName : attributeNames) {
            try {
                attributes.add(new Attribute(attributeName, getAttribute(attributeName)));
            } catch (AttributeNotFoundException | MBeanException | ReflectionException ignored) {
            }
        }
        return attributes;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList results = new AttributeList();
        // A null list gives an empty result here, while getAttributes throws on null.
        if (attributes == null) {
            return results;
        }
        for (Object attributeObject : attributes) {
            // Entries that are not Attribute instances are dropped without any error.
            if (!(attributeObject instanceof Attribute)) {
                continue;
            }
            Attribute attribute = (Attribute) attributeObject;
            try {
                setAttribute(attribute);
                // Each result reports the value read back after the write, so the list shows what
                // the registry actually holds.
                results.add(new Attribute(attribute.getName(), getAttribute(attribute.getName())));
            } catch (AttributeNotFoundException | InvalidAttributeValueException | MBeanException
                    | ReflectionException ignored) {
            }
        }
        return results;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        // params and signature are ignored. Any other name, including null, gives a
        // ReflectionException.
        if (RESET.equals(actionName)) {
            registry.reset();
            return null;
        }
        throw new ReflectionException(new NoSuchMethodException(actionName),
                "Cannot find the operation " + actionName);
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        List<OpenMBeanAttributeInfoSupport> attributes = new ArrayList<>();
        // Readable, writable and flagged as an "is" getter, which fits a boolean.
        attributes.add(new OpenMBeanAttributeInfoSupport(ENABLED, ENABLED, SimpleType.BOOLEAN, true, true, true));

        // The list is rebuilt on every call, so types added to the registry appear on the next
        // call. A type whose composite type raises OpenDataException is silently left out.
        for (String type : registry.getTypes()) {
            if (isExcludedType(type)) {
                continue;
            }
            try {
                attributes.add(new OpenMBeanAttributeInfoSupport(type, type, getCompositeType(type), true, false, false));
            } catch (OpenDataException ignored) {
            }
        }

        OpenMBeanOperationInfoSupport resetOperation = new OpenMBeanOperationInfoSupport(
                RESET,
                "Reset all Metrics",
                new OpenMBeanParameterInfo[0],
                SimpleType.VOID,
                MBeanOperationInfo.ACTION);

        // Advertises no constructors and no notifications; reset is the only operation.
        return new OpenMBeanInfoSupport(
                getClass().getName(),
                description,
                attributes.toArray(new OpenMBeanAttributeInfoSupport[0]),
                new OpenMBeanConstructorInfoSupport[0],
                new OpenMBeanOperationInfoSupport[]{resetOperation},
                new MBeanNotificationInfo[0]);
    }

    /**
     * Collects the item names in the order getKeys returns them and normalizes each value. It
     * derives the CompositeType from those same values, so each item's declared type agrees with
     * its value. For example, an Integer 5 is stored as "5" and declared STRING.
     */
    private CompositeDataSupport buildCompositeData(String type) throws MBeanException {
        try {
            Map<String, Object> values = new HashMap<>();
            List<String> names = new ArrayList<>();
            for (String key : registry.getKeys(type)) {
                names.add(key);
                values.put(key, normalizeValue(registry.get(type, key)));
            }
            return new CompositeDataSupport(getCompositeType(type, names, values), values);
        } catch (OpenDataException exception) {
            // The wrapped exception is an MBeanException, so getAttributes skips this attribute
            // instead of failing.
            throw new MBeanException(exception, "Failed to build composite data for attribute " + type);
        }
    }

    /**
     * Reads the current values only to pick each item's type, so whether an item is declared LONG
     * or STRING depends on its value when the metadata is built.
     */
    private CompositeType getCompositeType(String type) throws OpenDataException {
        List<String> names = new ArrayList<>();
        Map<String, Object> values = new HashMap<>();
        for (String key : registry.getKeys(type)) {
            names.add(key);
            values.put(key, normalizeValue(registry.get(type, key)));
        }
        return getCompositeType(type, names, values);
    }

    private CompositeType getCompositeType(String type, List<String> names, Map<String, Object> values) throws OpenDataException {
        String[] itemNames = names.toArray(new String[0]);
        OpenType<?>[] itemTypes = new OpenType[itemNames.length];
        String[] itemDescriptions = new String[itemNames.length];
        for (int i = 0; i < itemNames.length; i++) {
            // A null value resolves to STRING, and that type accepts the null item.
            itemTypes[i] = resolveSimpleType(values.get(itemNames[i]));
            itemDescriptions[i] = itemNames[i];
        }
        // The type name also serves as its description, and each item's description is its own
        // name.
        return new CompositeType(type, type, itemNames, itemDescriptions, itemTypes);
    }

    private Object normalizeValue(Object value) {
        // Long and String values pass unchanged and null stays null. Anything else becomes its
        // string form, for example Double 1.5 becomes "1.5".
        if (value == null || value instanceof Long || value instanceof String) {
            return value;
        }
        return String.valueOf(value);
    }

    private SimpleType<?> resolveSimpleType(Object value) {
        // Pairs with normalizeValue, which leaves every non-null value as either a Long or a
        // String, so any non-Long value here is a String or null.
        if (value instanceof Long) {
            return SimpleType.LONG;
        }
        return SimpleType.STRING;
    }

    private boolean isExcludedType(String type) {
        // The prefix ends with a dot, so "jdbc.Statement.execute" is excluded while a type named
        // exactly "jdbc.Statement" is not.
        return type.startsWith(JDBC_STATEMENT_PREFIX);
    }
}
