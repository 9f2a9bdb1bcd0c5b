/*
 * Keeps one process-wide map from each type to its descriptor, filled by register and emptied by
 * clear. Each method that touches the map synchronizes on the class, and the linked map keeps the
 * order of registration.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.*;
import java.util.stream.Collectors;

/** All known configuration item types, filled by the booter. */
public class DescriptorRegistry {
    private static final Map<Type, Descriptor> descriptors = new LinkedHashMap<>();

    public static synchronized void register(Descriptor descriptor) {
        // Registering a type already present replaces its descriptor and keeps the type's original
        // position.
        descriptors.put(descriptor.getType(), descriptor);
    }

    public static synchronized void clear() {
        descriptors.clear();
    }

    public static synchronized boolean exists(Type type) {
        return descriptors.containsKey(type);
    }

    public static synchronized Descriptor getDescriptor(Type type) {
        Descriptor d = descriptors.get(type);
        // An unknown type fails fast with an exception instead of returning null.
        if (d == null) {
            throw new IllegalArgumentException("Unknown type [" + type + "]");
        }
        return d;
    }

    public static Descriptor getDescriptor(String typeName) {
        return getDescriptor(Type.valueOf(typeName));
    }

    public static synchronized Collection<Descriptor> getDescriptors() {
        // Returns a copy, so callers can iterate while others register.
        return new ArrayList<>(descriptors.values());
    }

    /** The types that are proper subtypes of the given one. */
    public static Collection<Type> getSubtypes(Type type) {
        // Works on that copy and leaves out the type itself: with B and C assignable to A,
        // getSubtypes(A) gives [B, C].
        return getDescriptors().stream().filter(d -> !d.getType().equals(type) && d.isAssignableTo(type))
                .map(Descriptor::getType).collect(Collectors.toList());
    }
}
