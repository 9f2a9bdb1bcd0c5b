/*
 * Merges several dictionaries into one lookup from placeholder keys to values, remembering which
 * dictionary supplied each value, and uses it to fill placeholders in deployed names and property
 * values. create adds the dictionaries in the given order, then expands placeholders inside the
 * merged values and writes the expanded values back. resolve and resolveDeployedName build a
 * MustachePlaceholderReplacer over a snapshot of the entries. Missing placeholders inside string
 * collections and maps are gathered into a caller-given set, while single strings and names let
 * the exception through.
 */
package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.server.api.util.IdGenerator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsolidatedDictionary {

    /**
     * Maps each key to its value plus the id of the source dictionary. Keys are fixed once create
     * returns; after that, only values change, through replaceStringValue.
     */
    private Map<String, DictionaryValue> entries = new HashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(ConsolidatedDictionary.class);

    /**
     * After expansion the value is replaced, but dictionaryId still names the dictionary that
     * first supplied the key.
     */
    private class DictionaryValue {
        private StringValue value;
        private String dictionaryId;

        public DictionaryValue(StringValue value, String dictionaryId) {
            this.value = value;
            this.dictionaryId = dictionaryId;
        }
    }
    
    public static ConsolidatedDictionary create(Collection<Dictionary> dicts) {
        ConsolidatedDictionary dictionary = new ConsolidatedDictionary();
        Checks.checkNotNull(dicts, "Should not have null dictionaries");
        // Order matters: when two dictionaries share a key, the one earlier in dicts wins, because
        // addDictionary skips keys already present. For example, A {x=1} then B {x=2, y=3} gives
        // x=1 from A and y=3 from B.
        for (Dictionary dict: dicts) {
            dictionary.addDictionary(dict);
        }

        // expands placeholders contained in dictionary
        MapStringStringView expandedMap = PlaceholderExpander.expand(dictionary.getEntries());

        // add expanded values
        expandedMap.getWrapped().forEach(dictionary::replaceStringValue);

        return dictionary;
    }
    
    private void addDictionary(Dictionary d) {
        MapStringStringView dictEntries = MapStringStringView.copy(d.getEntries());
        // Encrypted entries are added after plain ones, so within one dictionary an encrypted
        // entry overrides a plain entry with the same key.
        dictEntries.putAll(MapStringStringView.from(d.getEncryptedEntries()));
        dictEntries.keySet().stream()
                .filter((key) -> !entries.containsKey(key))
                .forEach((key) -> entries.put(key, new DictionaryValue(dictEntries.getWrappedValue(key), d.getId())));
    }

    public MapStringStringView getEntries() {
        return new MapStringStringView(getWrapped());
    }
    
    /**
     * Swaps in a new value for an existing key and keeps its dictionary id. For an unknown key
     * nothing is added and the method returns false, a result that create's forEach ignores.
     */
    private boolean replaceStringValue(String key, StringValue newValue) {
        DictionaryValue dictionaryValue = entries.get(key);
        if (dictionaryValue == null) {
            return false;
        } else {
            dictionaryValue.value = newValue;
            return true;
        }
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public StringValue resolveScannedPlaceholder(String filePlaceholder) {
        DictionaryValue wrappedValue = entries.get(filePlaceholder);
        return wrappedValue != null ? wrappedValue.value : null;
    }

    public String resolveScannedPlaceholderDictionaryId(String filePlaceholder) {
        DictionaryValue wrappedValue = entries.get(filePlaceholder);
        return wrappedValue != null ? wrappedValue.dictionaryId : null;
    }

    public String get(String key) {
        DictionaryValue wrappedValue = entries.get(key);
        return wrappedValue != null ? wrappedValue.value.toString() : null;
    }

    /**
     * Builds a new map on every call, so callers get a snapshot that later value replacements do
     * not change.
     */
    public Map<String, StringValue> getWrapped() {
        return entries.entrySet()
                .stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().value));
    }

    /**
     * Replaces placeholders in the deployed name.
     *
     * @param deployed the deployed whose name should be resolved
     * @throws DictionaryValueException in case there are missing placeholders
     */
    public void resolveDeployedName(EmbeddedDeployedContainer<?,?> deployed) throws DictionaryValueException {
        String name = deployed.getName();
        // A name without placeholders is left as it is, and the id is not touched.
        if (MustachePlaceholderScanner.hasPlaceholders(name)) {
            MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(getWrapped(), false);
            StringValue sv = placeholderReplacer.replace(name);
            String newName = sv.toPublicFacingValue();
            checkNewNameValid(deployed.getId(), newName);
            // Setting the id, regenerated from the container and the resolved name, is the only
            // change made to the deployed.
            deployed.setId(IdGenerator.generateId(deployed.getContainer(), newName));
        }
    }

    /**
     * The slash check runs before the empty check. Each failure message includes the original id.
     */
    private void checkNewNameValid(String id, String newName) throws DictionaryValueException {
        if (newName.contains("/")) {
            throw new DictionaryValueException("Replaced name [%s] contains extra slashes, was: [%s]", newName, id);
        }
        if (newName.isEmpty()) {
            throw new DictionaryValueException("Replaced name for [%s] resolved to empty value.", id);
        }
    }

    /**
     * Resolve the placeholders inside the value
     * @param value the value to resolve
     * @param deployablePropDesc descriptor for the property
     * @return resolved value
     */
    public Object resolve(Object value, PropertyDescriptor deployablePropDesc) throws DictionaryValueException {
        // Passes a throwaway set, so missing placeholders found inside collections or maps are
        // discarded and those entries keep their unresolved text.
        return resolve(value, deployablePropDesc, new HashSet<>());
    }
    public Object resolve(Object value, PropertyDescriptor deployablePropDesc, Set<String> missingPlaceholdersAggregator) throws DictionaryValueException {
        if (value == null) {
            return null;
        }

        // A new replacer over a fresh snapshot of the entries is built on each call.
        MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(getWrapped(), false);

        // Only string-bearing kinds are resolved. The listed non-string kinds come back unchanged,
        // and any kind not listed throws IllegalStateException.
        switch (deployablePropDesc.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case LIST_OF_CI:
            case CI:
            case DATE:
            case SET_OF_CI:
            case ENUM:
                return value;
            case STRING:
                // A single string returns the replacer's StringValue and lets a
                // DictionaryValueException for missing placeholders reach the caller.
                return placeholderReplacer.replace((String)value);
            case SET_OF_STRING:
                return resolveCollection((Set<String>) value, new SetOfStringView(), placeholderReplacer, missingPlaceholdersAggregator);
            case LIST_OF_STRING:
                return resolveCollection((List<String>) value, new ListOfStringView(), placeholderReplacer, missingPlaceholdersAggregator);
            case MAP_STRING_STRING:
                return resolveMap((Map<String, String>) value, placeholderReplacer, missingPlaceholdersAggregator);
            default:
                throw new IllegalStateException("Unknown property kind: " + deployablePropDesc.getKind());
        }
    }

    /**
     * Keys are kept as given; only values are resolved. A value with a missing placeholder stays
     * unresolved in the result and its missing names go to the aggregator, so one bad entry does
     * not stop the rest.
     */
    private Object resolveMap(Map<String, String> value, MustachePlaceholderReplacer placeholderReplacer, Set<String> missingPlaceholdersAggregator) {
        MapStringStringView resolvedMap = new MapStringStringView();
        for (Map.Entry<String, String> entry: value.entrySet()) {
            try {
                resolvedMap.put(entry.getKey(), placeholderReplacer.replace(entry.getValue()));
            } catch(DictionaryValueException e) {
                resolvedMap.put(entry.getKey(), entry.getValue());
                missingPlaceholdersAggregator.addAll(e.getMissingValues());
            }
        }
        return resolvedMap;
    }

    /**
     * Resolves each element in iteration order into the given empty view. With two elements where
     * the second has a missing placeholder, the result holds the first resolved and the second as
     * given, and the aggregator gains the missing names.
     */
    private Collection<String> resolveCollection(Collection<String> value, AbstractStringView<?> resolved, MustachePlaceholderReplacer placeholderReplacer, Set<String> missingPlaceholdersAggregator) {
        for(String s: value) {
            try {
                resolved.add(placeholderReplacer.replace(s));
            } catch(DictionaryValueException e) {
                resolved.add(s);
                missingPlaceholdersAggregator.addAll(e.getMissingValues());   
            }
        }
        return resolved;
    }

}
