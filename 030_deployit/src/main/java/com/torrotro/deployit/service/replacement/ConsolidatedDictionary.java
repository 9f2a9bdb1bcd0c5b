/*
 * Merges several dictionaries into one flat key-to-value map and resolves mustache placeholders in
 * property values against it. create feeds each dictionary to addDictionary, which fills the
 * shared entries map. The resolve methods then build a replacer over that map with special values
 * turned off, so a value such as <empty> is inserted as that literal text.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.service.deployment.DictionaryValueException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to handle a 'consolidated' dictionary, when a context has multiple dictionaries of which only one entry will apply for each key. This
 * collapses the dictionaries into a single flat map of entries.
 *
 */
public class ConsolidatedDictionary {
    /**
     * Holds the merged entries; getEntries hands out this same map, so changes made through it
     * show up in later lookups and resolutions.
     */
    private Map<String, String> entries = Maps.newHashMap();

    /**
     * Creates a {@link ConsolidatedDictionary} using the given dictionaries.
     *
     * @param dictionaries a list of dictionaries to use as a basis
     * @return the newly created consolidated dictionary
     */
    public static ConsolidatedDictionary create(Collection<Dictionary> dictionaries) {
        ConsolidatedDictionary dictionary = new ConsolidatedDictionary();
        // A null collection yields an empty dictionary rather than an exception.
        if (dictionaries != null) {
            for (Dictionary current : dictionaries) {
                dictionary.addDictionary(current);
            }
        }
        return dictionary;
    }

    void addDictionary(Dictionary dictionary) {
        for (String key : dictionary.getEntries().keySet()) {
            // A key seen again is accepted only with an equal value: with {host=a} already merged,
            // a second {host=a} passes while {host=b} throws, and the keys merged before it stay
            // in place.
            if (entries.containsKey(key) && !entries.get(key).equals(dictionary.getEntries().get(key))) {
                throw new IllegalArgumentException("Flattened Dictionary already contains a value for key " + key);
            }
            entries.put(key, dictionary.getEntries().get(key));
        }
    }

    public Map<String, String> getEntries() {
        return entries;
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }


    public String get(String key) {
        return entries.get(key);
    }

    public String resolve(String input) throws DictionaryValueException {
        final MustachePlaceholderReplacer replacer = new MustachePlaceholderReplacer(entries, false);
        // Null input is returned as null; a template the mustache compiler rejects raises
        // DictionaryValueException.
        if (input != null) {
            input = replacer.replace(input);
        }
        return input;
    }

    public Object resolve(Object in, PropertyDescriptor descriptor) throws DictionaryValueException {
        if (in == null) {
            return null;
        }
        final MustachePlaceholderReplacer replacer = new MustachePlaceholderReplacer(entries, false);
        switch (descriptor.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case SET_OF_CI:
            case LIST_OF_CI:
            case CI:
            case ENUM:
                // Kinds that hold no strings are returned as given, without substitution.
                return in;
            case STRING:
                // A single string lets replacement failures propagate, unlike the collection and
                // map branches, which keep the unresolved text.
                return replacer.replace((String) in);
            case SET_OF_STRING:
                // Elements are resolved into a list first and then collapsed into a set, so
                // {"{{a}}", "x"} with a=x becomes the one-element set {"x"}.
                return Sets.newHashSet(resolveCollection((Set<String>) in, replacer));
            case LIST_OF_STRING:
                return Lists.newArrayList(resolveCollection((List<String>) in, replacer));
            case MAP_STRING_STRING:
                return resolveMap((Map<String, String>) in, replacer);
            default:
                throw new IllegalStateException("Unknown property kind: " + descriptor.getKind());
        }
    }

    /**
     * Builds a new map in which only values are resolved and keys are copied; a value that fails
     * to resolve is stored as its original text, so one bad entry does not fail the whole map.
     */
    private Object resolveMap(Map<String, String> in, MustachePlaceholderReplacer replacer) {
        Map<String, Object> resolvedMap = Maps.newHashMap();
        for (Map.Entry<String, String> entry : in.entrySet()) {
            try {
                resolvedMap.put(entry.getKey(), replacer.replace(entry.getValue()));
            } catch (DictionaryValueException e) {
                resolvedMap.put(entry.getKey(), entry.getValue());
            }

        }
        return resolvedMap;
    }

    private Collection<String> resolveCollection(Collection<String> in, MustachePlaceholderReplacer replacer) {
        // Keeps input order and duplicates; the set branch removes duplicates afterwards.
        Collection<String> out = Lists.newArrayList();
        for (String each : in) {
            try {
                out.add(replacer.replace(each));
            } catch (DictionaryValueException e) {
                out.add(each);
            }
        }
        return out;
    }
}
