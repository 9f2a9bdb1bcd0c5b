package com.torrotro.deployit.service.replacement;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.server.api.util.IdGenerator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dictionary entry view that may consist of multiple actual {@link Dictionary} instances.
 */
public class ConsolidatedDictionary {

    /**
     * Not final because create swaps in the expanded map after all dictionaries are merged.
     */
    private MapStringStringView entries;

    public ConsolidatedDictionary() {
        entries = new MapStringStringView();
    }

    /**
     * Expand placeholders in all entries of all dictionaries.
     *
     * @return a new instance of {@link ConsolidatedDictionary}.
     */
    public static ConsolidatedDictionary create(final Collection<Dictionary> dicts) {
        ConsolidatedDictionary dictionary = new ConsolidatedDictionary();
        Checks.checkNotNull(dicts, "Should not have null dictionaries");
        // Earlier dictionaries win on duplicate keys, since addDictionary never overwrites. For
        // A{x=1} then B{x=2, y=3}, the result is x=1, y=3.
        for (Dictionary dict : dicts) {
            dictionary.addDictionary(dict);
        }
        // Expansion runs only once all dictionaries are merged, so the expander sees every
        // consolidated key.
        dictionary.entries = PlaceholderExpander.expand(dictionary.entries);
        return dictionary;
    }

    /**
     * Add all entries of dict to the dictionary if they do not exist already.
     */
    private void addDictionary(Dictionary d) {
        MapStringStringView dictEntries = MapStringStringView.of(d.getEntries());
        for (String key : dictEntries.keySet()) {
            if (!entries.containsKey(key)) {
                entries.put(key, dictEntries.getWrappedValue(key));
            }
        }
    }


    /**
     * Returns the internal map itself, not a copy, so changes made through it change this
     * dictionary.
     */
    public Map<String, String> getEntries() {
        return entries;
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public String get(String key) {
        return entries.get(key);
    }

    /**
     * Resolve the given file placeholder directly from the entries, without using mustache.
     *
     * @return the wrapped value stored for the placeholder.
     */
    public StringValue resolveScannedPlaceholder(String filePlaceholder) {
        return entries.getWrappedValue(filePlaceholder);
    }

    /**
     * Change the name of the deployed's name, assigned in the spec, by resolving any mustache placeholders.
     *
     * @param deployed the deployed to modify.
     * @throws DictionaryValueException when the replaced name contains extra slashes, or resolves to an empty value.
     */
    public void resolveDeployedName(EmbeddedDeployedContainer<?, ?> deployed) throws DictionaryValueException {
        String name = deployed.getName();
        if (MustachePlaceholderScanner.hasPlaceholders(name)) {
            MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(entries.getWrapped(), false);
            StringValue sv = placeholderReplacer.replace(name);
            String newName = sv.toPublicFacingValue();
            // the currently set id is reported in the error messages
            checkNewNameValid(deployed.getId(), newName);
            // Only the id is rewritten, built from the container and the resolved name. A name
            // without placeholders leaves the deployed untouched.
            deployed.setId(IdGenerator.generateId(deployed.getContainer(), newName));
        }
    }

    /**
     * Check that the new name does not contain slashes or is otherwise empty.
     */
    private void checkNewNameValid(final String id, final String newName) throws DictionaryValueException {
        // The resolved name becomes part of the id produced by IdGenerator, so it may not contain
        // a slash.
        if (newName.contains("/")) {
            throw new DictionaryValueException("Replaced name [%s] contains extra slashes, was: [%s]", newName, id);
        }
        if (newName.isEmpty()) {
            throw new DictionaryValueException("Replaced name for [%s] resolved to empty value.", id);
        }
    }

    /**
     * Usually, String and String* properties on a deployable will be resolved. Map properties will skip key resolution. Primitive properties and CI references will be returned as-is.
     *
     * @return The result from resolving the value, or the value itself if the deployable value was of a CI reference, boolean, integer, date or enum, or null for a null value.
     * @throws DictionaryValueException when a string value cannot be resolved.
     */
    public Object resolve(Object value, PropertyDescriptor deployablePropDesc) throws DictionaryValueException {
        // A null value is returned for every property kind without checking the kind.
        if (value == null) {
            return null;
        }
        MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(entries.getWrapped(), false);
        switch (deployablePropDesc.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case SET_OF_CI:
            case LIST_OF_CI:
            case CI:
            case DATE:
            case ENUM:
                // These kinds are returned as the same instance, with no placeholder resolution.
                return value;
            case STRING:
                // Returns the replacer's StringValue, not a String. A failure here propagates,
                // unlike the per-element fallback for collections and maps.
                return placeholderReplacer.replace((String) value);
            case SET_OF_STRING:
                // Equal resolved values collapse in the set. With a=x, {"{{a}}", "x"} becomes
                // {"x"}.
                return Sets.newHashSet(resolveCollection((Set<String>) value, placeholderReplacer));
            case LIST_OF_STRING:
                return Lists.newArrayList(resolveCollection((List<String>) value, placeholderReplacer));
            case MAP_STRING_STRING:
                return resolveMap((Map<String, String>) value, placeholderReplacer);
            // A kind not listed above fails instead of passing through unresolved.
            default:
                throw new IllegalStateException("Unknown property kind: " + deployablePropDesc.getKind());
        }
    }

    /**
     * Only values are resolved; keys are copied as-is. A value that fails to resolve keeps its
     * original text. The input map is not modified.
     */
    private Object resolveMap(Map<String, String> value, MustachePlaceholderReplacer placeholderReplacer) {
        Map<String, String> resolvedMap = Maps.newHashMap();
        for (Map.Entry<String, String> entry : value.entrySet()) {
            try {
                resolvedMap.put(entry.getKey(), placeholderReplacer.replace(entry.getValue()).toString());
            } catch (DictionaryValueException e) {
                resolvedMap.put(entry.getKey(), entry.getValue());
            }
        }
        return resolvedMap;
    }

    /**
     * Elements keep their order. One that fails to resolve is kept unchanged rather than failing
     * the whole collection.
     */
    private Collection<String> resolveCollection(Collection<String> value, MustachePlaceholderReplacer placeholderReplacer) {
        Collection<String> resolved = Lists.newArrayList();
        for (String s : value) {
            try {
                resolved.add(placeholderReplacer.replace(s).toString());
            } catch (DictionaryValueException e) {
                resolved.add(s);
            }
        }
        return resolved;
    }
}
