/*
 * Builds a side-by-side comparison of configuration items that share one type. For each row label
 * (id, type and every non-hidden property) it collects one string per item, in column order with
 * the main item first. Values go into a ComputingLinkedMap whose rows start as lists of empty
 * strings and are filled by position, so a cell that is never written stays empty. Collections are
 * sorted and joined with commas, maps become one row per key, and password properties are masked.
 * Rows are then copied into a LinkedListMultimap in first-seen order.
 */
package com.torrotro.deployit.service.comparison;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

@Component
public class Comparator {
    /**
     * Every other item must have exactly the main item's type, and this check runs before any
     * value is written. The column index is 0 for the main item and i + 1 for allCis[i].
     */
    public ListMultimap<String, String> compare(ConfigurationItem mainCi, List<ConfigurationItem> allCis) {
        // One column for the main item plus one for each item in allCis.
        ComputingLinkedMap result = new ComputingLinkedMap(1 + allCis.size());
        checkCiTypes(mainCi.getType(), allCis);
        Descriptor descriptor = DescriptorRegistry.getDescriptor(mainCi.getType());
        int pos = 0;
        List<ConfigurationItem> allCiReadFromRepository = Lists.newArrayList();
        allCiReadFromRepository.add(mainCi);
        allCiReadFromRepository.addAll(allCis);
        for (ConfigurationItem ci : allCiReadFromRepository) {
            writeFields(result, ci, pos);
            writeProperties(result, ci, descriptor, pos);
            pos++;
        }

        // Example: with two items each label maps to two values, and putAll keeps them in column
        // order.
        ListMultimap<String, String> resultCopy = LinkedListMultimap.create();

        for (String name : result.keySet()) { // Need to fill the LinkedListMultimap in the order of the map iterator
            resultCopy.putAll(name, result.get(name));
        }
        return resultCopy;
    }

    /**
     * Property descriptors come from the main item's type and are applied to each item.
     */
    private void writeProperties(ComputingLinkedMap list, ConfigurationItem ci, Descriptor descriptor, int pos) {
        Iterable<PropertyDescriptor> filtered = Collections2.filter(descriptor.getPropertyDescriptors(), new Predicate<PropertyDescriptor>() {
            @Override
            public boolean apply(PropertyDescriptor input) {
                return !input.isHidden();
            }
        });
        for (PropertyDescriptor propertyDescriptor : filtered) {
            String name = propertyDescriptor.getName();
            Object value = propertyDescriptor.get(ci);
            // The mask replaces the value before the kind switch, so it is written even when the
            // real password is null; a password map keeps its keys, each value masked.
            if (propertyDescriptor.isPassword()) {
                value = propertyDescriptor.getKind() != PropertyKind.MAP_STRING_STRING ? PASSWORD_OBFUSCATION
                        : value == null ? null : Maps.transformValues((Map<String, String>) value, v -> PASSWORD_OBFUSCATION);
            }
            switch (propertyDescriptor.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case STRING:
            case ENUM:
            case CI:
                // A null value is stored as a null cell, not as an empty string.
                list.put(name, value != null ? value.toString() : null, pos);
                break;
            case LIST_OF_STRING:
            case SET_OF_STRING:
                handleCollectionOfString(list, name, (Collection<String>) value, pos);
                break;
            case LIST_OF_CI:
            case SET_OF_CI:
                // CI collections are reduced to their ids and then handled like string
                // collections.
                handleCollectionOfString(list, name, value == null ? null : Collections2.transform((Collection<ConfigurationItem>) value, ConfigurationItem::getId), pos);
                break;
            case MAP_STRING_STRING:
                handleMap(list, name, (Map<String, String>) value, pos);
                break;
            default:
                // Any other property kind aborts the whole comparison.
                throw new IllegalStateException("Should not end up here!");
            }
        }
    }

    /**
     * Map entries become rows labelled "name: key" in sorted key order; a null map writes no rows,
     * so those cells keep the empty-string default.
     */
    private void handleMap(ComputingLinkedMap list, String name, Map<String, String> map, int pos) {
        if (map != null) {
            Set<String> keys = new TreeSet<String>(map.keySet());
            for (String key : keys) {
                String label = name + ": " + key;
                list.put(label, map.get(key), pos);
            }
        }
    }

    /**
     * Example: [b, a] is written as "a,b". A null collection writes nothing, so the cell keeps the
     * empty-string default.
     */
    private void handleCollectionOfString(ComputingLinkedMap list, String name, Collection<String> collection, int pos) {
        if (collection != null) {
            // Sort the list to make sure it is always in the same order.
            ArrayList<String> sortedList = new ArrayList<String>(collection);
            Collections.sort(sortedList);
            String value = Joiner.on(",").join(sortedList);
            list.put(name, value, pos);
        }
    }

    /**
     * id and type are written first, so their rows lead the linked map's insertion order.
     */
    private void writeFields(ComputingLinkedMap list, ConfigurationItem ci, int pos) {
        list.put("id", ci.getId(), pos);
        list.put("type", ci.getType().toString(), pos);
    }

    private void checkCiTypes(Type type, List<ConfigurationItem> allCI) {
        for (ConfigurationItem ci : allCI) {
            Checks.checkArgument(ci.getType().equals(type), "Not all configuration items are of type %s", type);
        }
    }

    /**
     * A LinkedHashMap that creates a row on first lookup and keeps labels in insertion order. Each
     * new row is a copy of an array holding one empty string per column, so rows never share a
     * list.
     */
    static class ComputingLinkedMap extends LinkedHashMap<String, List<String>> {

        private String[] initialListState;

        public ComputingLinkedMap(int size) {
            initialListState = new String[size];
            Arrays.fill(initialListState, "");
        }

        @Override
        public List<String> get(Object key) {
            List<String> list = super.get(key);
            if (list == null) {
                list = Lists.newArrayList(initialListState);
                super.put((String) key, list);
            }
            return list;
        }

        /**
         * Replaces the cell at pos: remove then add at the same index keeps the row length fixed,
         * so pos must lie between 0 and size minus 1.
         */
        public void put(String name, String value, int pos) {
            List<String> list = get(name);
            list.remove(pos);
            list.add(pos, value);
        }
    }

    private static final String PASSWORD_OBFUSCATION = "********";
}
