/*
 * Merges several dictionaries into one map from placeholder keys to values and uses it to replace
 * mustache placeholders in property values and deployed names. create adds the dictionaries in the
 * given order, plain and encrypted entries alike, and keeps the first value seen for each key. It
 * then expands placeholders inside the values themselves. resolve chooses by property kind and
 * replaces placeholders only in the string kinds. Collection and map values gather the missing
 * keys of all their elements before failing once.
 */
package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.xld.BaseDictionary;
import com.torrotro.deployit.server.api.util.IdGenerator;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConsolidatedDictionary {

    /**
     * Values are held wrapped as StringValue so encrypted entries keep their wrapping; create
     * reassigns this field once, with the expanded map.
     */
    private MapStringStringView entries = new MapStringStringView();

    public static ConsolidatedDictionary create(Collection<BaseDictionary> dicts) {
        ConsolidatedDictionary dictionary = new ConsolidatedDictionary();
        Checks.checkNotNull(dicts, "Should not have null dictionaries");
        for (BaseDictionary dict : dicts) {
            dictionary.addDictionary(dict);
        }
        // Expansion runs only after every dictionary has been merged, so it sees the full set of
        // keys.
        dictionary.entries = PlaceholderExpander.expand(dictionary.entries);
        return dictionary;

    }

    private void addDictionary(BaseDictionary d) {
        MapStringStringView dictEntries = MapStringStringView.copy(d.getEntries());
        // Encrypted entries are put after the plain ones, so within one dictionary an encrypted
        // value replaces a plain value with the same key.
        dictEntries.putAll(MapStringStringView.from(d.getEncryptedEntries()));

        // Keys already present are skipped. With dictionaries A then B both defining x, x keeps
        // A's value, so earlier dictionaries take precedence.
        dictEntries.keySet().stream().filter(key -> !entries.containsKey(key)).forEach(key -> entries.put(key, dictEntries.getWrappedValue(key)));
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

    public StringValue resolveScannedPlaceholder(String filePlaceholder) {
        return entries.getWrappedValue(filePlaceholder);
    }

    public void resolveDeployedName(EmbeddedDeployedContainer<?, ?> deployed) throws DictionaryValueException {

        String name = deployed.getName();
        // Names without placeholders are left alone; otherwise the replaced name is used to
        // rebuild the id under the same container.
        if (MustachePlaceholderScanner.hasPlaceholders(name)) {
            MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(entries.getWrapped(), false);

            StringValue sv = placeholderReplacer.replace(name);
            String newName = sv.toPublicFacingValue();
            // Validation comes before setId, so an invalid replacement leaves the deployed id
            // unchanged.
            checkNewNameValid(deployed.getId(), newName);
            deployed.setId(IdGenerator.generateId(deployed.getContainer(), newName));
        }
    }

    private void checkNewNameValid(String id, String newName) throws DictionaryValueException {
        // A slash would add a path level to the generated id, so a name that resolves to "a/b" is
        // rejected, as is an empty one.
        if (newName.contains("/")) {
            throw new DictionaryValueException("Replaced name [%s] contains extra slashes, was: [%s]", newName, id);
        } else if (newName.isEmpty()) {
            throw new DictionaryValueException("Replaced name for [%s] resolved to empty value.", id);
        }
    }

    public Object resolve(Object value, PropertyDescriptor deployablePropDesc) throws DictionaryValueException {
        // Null is returned for every kind before the kind is even read.
        if (value == null) {
            return null;
        }
        MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(entries.getWrapped(), false);
        switch (deployablePropDesc.getKind()) {
            case BOOLEAN:
            case INTEGER:
            case LIST_OF_CI:
            case CI:
            case DATE:
            case SET_OF_CI:
            case ENUM:
                // Values of these non-string kinds are returned exactly as given, with no
                // replacement.
                return value;
            case STRING:
                return placeholderReplacer.replace((String) value);
            case SET_OF_STRING:
                return resolveCollection((Set<String>) value, new SetOfStringView(), placeholderReplacer);
            case LIST_OF_STRING:
                return resolveCollection((List<String>) value, new ListOfStringView(), placeholderReplacer);
            case MAP_STRING_STRING:
                return resolveMap((Map<String, String>) value, placeholderReplacer);
            default:
                // Any kind not listed here fails, so a new property kind has to be added to this
                // switch.
                throw new IllegalStateException("Unknown property kind: " + deployablePropDesc.getKind());
        }

    }

    private Object resolveMap(Map<String, String> value, MustachePlaceholderReplacer placeholderReplacer) throws DictionaryValueException {
        MapStringStringView resolvedMap = new MapStringStringView();
        Set<String> missingValues = new HashSet<>();
        // A failing entry is left out and its missing values are collected, so every entry is
        // tried and a single exception reports the missing values of all of them.
        for (Map.Entry<String, String> entry : value.entrySet()) {
            try {
                resolvedMap.put(entry.getKey(), placeholderReplacer.replace(entry.getValue()));
            } catch (DictionaryValueException e) {
                missingValues.addAll(e.getMissingValues());
            }
        }
        throwDictionaryValueExceptionIfMissingValues(missingValues);
        return resolvedMap;
    }

    private Collection<String> resolveCollection(Collection<String> value, AbstractStringView<?> resolved, MustachePlaceholderReplacer placeholderReplacer) throws DictionaryValueException {

        Set<String> missingValues = new HashSet<>();
        for (String s : value) {
            try {
                // As with maps, elements that fail are left out while the rest still go into the
                // view, which is then returned.
                resolved.add(placeholderReplacer.replace(s));
            } catch (DictionaryValueException e) {
                missingValues.addAll(e.getMissingValues());
            }
        }
        throwDictionaryValueExceptionIfMissingValues(missingValues);
        return resolved;
    }

    private void throwDictionaryValueExceptionIfMissingValues(Set<String> missingValues) throws DictionaryValueException {
        if (!missingValues.isEmpty()) {
            // The cause is a fixed IllegalArgumentException; the missing keys are carried in the
            // exception and also formatted into its message.
            throw new DictionaryValueException(new IllegalArgumentException("Placeholders values could not be replaced"), missingValues, "Could not replace dictionary keys in %s", missingValues);
        }
    }
}
