package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class can be used as super to a type Mapping class where target-specific values of properties of the source need to be entered or overridden.
 *
 * @param <S> The source of the Mapping
 * @param <T> The target of the Mapping
 */
public abstract class SourcePropertyOverridingMapping<S extends Serializable, T extends Serializable>
    extends Mapping<S, T> {

    /**
     * A list of objects that simply hold two values: a key and a value. The key holds the name of a property (e.g. <literal>redeliveryLimits</literal>), the value holds
     * the value to set (e.g. 2).
     */
    @ConfigurationItemProperty(description = "Overrides for properties of the mapping's source. The key is the property name (consult the documentation or run " +
        "'describe' in the CLI), the value is the value to set. Only string, integer and enumerable properties can be overridden. " +
        "Example: Key: redeliveryLimits, Value: 2"
    )
    private List<KeyValuePair> sourcePropertyOverrides = new ArrayList<KeyValuePair>();

    public SourcePropertyOverridingMapping() {
    }

    public SourcePropertyOverridingMapping(S source, T target) {
        super(source, target);
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this mapping. It is
     * null only if the setter was given null.
     */
    public List<KeyValuePair> getSourcePropertyOverrides() {
        return sourcePropertyOverrides;
    }

    /**
     * Accepts null; addSourcePropertyOverride then starts a new empty list.
     */
    public void setSourcePropertyOverrides(final List<KeyValuePair> sourcePropertyOverrides) {
        this.sourcePropertyOverrides = sourcePropertyOverrides;
    }

    public void addSourcePropertyOverride(KeyValuePair sourcePropertyOverride) {
        // Recovers from a null list left by the setter.
        if (sourcePropertyOverrides == null) {
            sourcePropertyOverrides = new ArrayList<KeyValuePair>();
        }
        // Duplicate keys are kept as separate entries; nothing here merges or replaces them.
        sourcePropertyOverrides.add(sourcePropertyOverride);
    }
}
