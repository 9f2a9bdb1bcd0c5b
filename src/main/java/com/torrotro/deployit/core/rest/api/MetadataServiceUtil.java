/*
 * Builds, from a list of type descriptors, a map from each type name to the set of its superclass
 * and interface names, with every name taken from the types' toString form.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class MetadataServiceUtil {

    private MetadataServiceUtil() {
    }

    /** For each type name, the names of its supertypes and interfaces. */
    static Map<String, Set<String>> inheritanceMap(List<Descriptor> descriptors) {
        Map<String, Set<String>> inheritance = new TreeMap<>();
        for (Descriptor descriptor : descriptors) {
            // A TreeSet sorts the names and merges one listed both as superclass and interface; a
            // type with neither gets an empty set.
            Set<String> supertypes = new TreeSet<>();
            for (Type type : descriptor.getSuperClasses()) {
                supertypes.add(type.toString());
            }
            for (Type type : descriptor.getInterfaces()) {
                supertypes.add(type.toString());
            }
            // The TreeMap orders the result by type name, and a second descriptor for the same
            // type replaces the first one's entry.
            inheritance.put(descriptor.getType().toString(), supertypes);
        }
        return inheritance;
    }
}
