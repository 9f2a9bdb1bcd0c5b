package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;

import java.util.Map;

/**
 * Expands placeholders inside dictionary values with other entries of the same dictionary, e.g.
 * url={{host}}:{{port}}. Values are expanded until nothing changes; a value naming a key the map lacks is
 * left as written, to be reported where it is used. Encryption of a used value carries over.
 */
final class PlaceholderExpander {
    private PlaceholderExpander() {
    }

    static MapStringStringView expand(MapStringStringView entries) {
        MapStringStringView expanded = MapStringStringView.copy(entries);
        for (int pass = 0; pass <= expanded.size(); pass++) {
            boolean changed = false;
            MustachePlaceholderReplacer replacer = new MustachePlaceholderReplacer(expanded.getWrapped(), false);
            for (Map.Entry<String, StringValue> e : expanded.getWrapped().entrySet()) {
                if (!MustachePlaceholderScanner.hasPlaceholders(e.getValue().toString())) {
                    continue;
                }
                try {
                    StringValue value = replacer.replace(e.getValue());
                    if (!value.toString().equals(e.getValue().toString())) {
                        e.setValue(value);
                        changed = true;
                    }
                } catch (DictionaryValueException ignored) {
                    // a key missing from the dictionary: keep the value as written
                }
            }
            if (!changed) {
                return expanded;
            }
        }
        throw new IllegalArgumentException("Dictionary entries refer to each other in a cycle: " + expanded.keySet());
    }
}
