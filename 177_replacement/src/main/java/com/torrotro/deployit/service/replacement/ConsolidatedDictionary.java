/*
 * Merges several dictionaries into one map of placeholder keys to values, then expands
 * placeholders found inside those values with PlaceholderExpander. create fills and expands
 * entries once. resolve and resolveDeployedName each build a MustachePlaceholderReplacer over
 * those expanded entries, with special values turned off, to fill in property values or a
 * deployed's id.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds a dictionary that can be used for file content and deployed name replacement.
 */
public class ConsolidatedDictionary {
    /**
     * Keys map to wrapped values, so the replacer receives entries that can still be recognised as
     * encrypted and marks results built from them as encrypted.
     */
    private MapStringStringView entries = new MapStringStringView();
    private MustachePlaceholderScanner scanner = new MustachePlaceholderScanner();

    public static ConsolidatedDictionary create(Collection<Dictionary> dicts) {
        ConsolidatedDictionary dictionary = new ConsolidatedDictionary();
        Checks.checkNotNull(dicts, "Should not have null dictionaries");
        for (Dictionary dict : dicts) {
            dictionary.addDictionary(dict);
        }
        // Expansion runs once, after every dictionary is merged, so a value can refer to a key
        // that came from any of the dictionaries.
        dictionary.entries = PlaceholderExpander.expand(dictionary.entries);
        return dictionary;
    }

    private void addDictionary(Dictionary d) {
        MapStringStringView dictEntries = MapStringStringView.copy(d.getEntries());
        // Within one dictionary an encrypted entry overwrites a plain entry with the same key:
        // plain {db=x} plus encrypted {db=y} gives db=y.
        dictEntries.putAll(MapStringStringView.from(d.getEncryptedEntries()));
        for (String key : dictEntries.keySet()) {
            // With dictionaries [A{x=1}, B{x=2}], x stays 1, because B's key is skipped once A has
            // added it.
            if (!entries.containsKey(key)) {
                // Earlier dictionaries take precedence over later ones
                entries.put(key, dictEntries.getWrappedValue(key));
            }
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

    public StringValue resolveScannedPlaceholder(String filePlaceholder) {
        return entries.getWrappedValue(filePlaceholder);
    }

    public void resolveDeployedName(EmbeddedDeployedContainer<?, ?> deployed) throws DictionaryValueException {
        String name = deployed.getName();

        // Only rename when the name contains placeholders
        if (MustachePlaceholderScanner.hasPlaceholders(name)) {
            // Passing false leaves "<ignore>" and "<empty>" as literal values. A placeholder with
            // no entry makes replace throw DictionaryValueException, which leaves this method and
            // the id stays unchanged.
            MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(entries.getWrapped(), false);
            StringValue sv = placeholderReplacer.replace(name);
            String newName = sv.toPublicFacingValue();

            checkNewNameValid(deployed.getId(), newName);
            // Only the id is rebuilt, from the container and the replaced name, and the name
            // itself is not set. For example, the name "{{app}}" with app=web yields the id
            // generated for "web", while app=a/b is rejected by checkNewNameValid.
            deployed.setId(IdGenerator.generateId(deployed.getContainer(), newName));
        }
    }

    private void checkNewNameValid(String id, String newName) throws DictionaryValueException {
        if (newName.contains("/")) {
            throw new DictionaryValueException("Replaced name [%s] contains extra slashes, was: [%s]", newName, id);
        }
        if (newName.isEmpty()) {
            throw new DictionaryValueException("Replaced name for [%s] resolved to empty value.", id);
        }
    }

    /**
     * Null stays null, and kinds with no text are returned unchanged. STRING yields a StringValue
     * and throws when a placeholder has no entry. Set, list and map values yield new views in
     * which each element is replaced independently, and an element whose placeholders fail keeps
     * its original text instead of failing the whole property.
     */
    public Object resolve(Object value, PropertyDescriptor deployablePropDesc) throws DictionaryValueException {
        if (value == null) {
            return null;
        }
        MustachePlaceholderReplacer placeholderReplacer = new MustachePlaceholderReplacer(entries.getWrapped(), false);
        Object resolved = null;

        switch (deployablePropDesc.getKind()) {
            // kinds that doesn't have value to replace
            case BOOLEAN:
            case INTEGER:
            case LIST_OF_CI:
            case CI:
            case DATE:
            case SET_OF_CI:
            case ENUM:
                resolved = value;
                break;
            case STRING:
                resolved = placeholderReplacer.replace((String) value);
                break;
            case SET_OF_STRING:
                resolved = resolveCollection((Set<String>) value, new SetOfStringView(), placeholderReplacer);
                break;
            case LIST_OF_STRING:
                resolved = resolveCollection((List<String>) value, new ListOfStringView(), placeholderReplacer);
                break;
            case MAP_STRING_STRING:
                resolved = resolveMap((Map<String, String>) value, placeholderReplacer);
                break;
            default:
                throw new IllegalStateException("Unknown property kind: " + deployablePropDesc.getKind());
        }
        return resolved;
    }

    /**
     * Only map values are replaced, and keys are copied as they are. {url={{host}}} with host=h
     * gives {url=h}.
     */
    private Object resolveMap(Map<String, String> value, MustachePlaceholderReplacer placeholderReplacer) {
        MapStringStringView resolvedMap = new MapStringStringView();
        for (Map.Entry<String, String> entry : value.entrySet()) {
            try {
                resolvedMap.put(entry.getKey(), placeholderReplacer.replace(entry.getValue()));
            } catch (DictionaryValueException e) {
                // Keep the original value when its placeholders cannot be replaced
                resolvedMap.put(entry.getKey(), entry.getValue());
            }
        }
        return resolvedMap;
    }

    /**
     * Fills the empty view passed in, so the caller decides whether the result behaves as a set or
     * as a list.
     */
    private Collection<String> resolveCollection(Collection<String> value, AbstractStringView<?> resolved, MustachePlaceholderReplacer placeholderReplacer) {
        for (String s : value) {
            try {
                resolved.add(placeholderReplacer.replace(s));
            } catch (DictionaryValueException e) {
                // Keep the original value when its placeholders cannot be replaced
                resolved.add(s);
            }
        }
        return resolved;
    }
}
