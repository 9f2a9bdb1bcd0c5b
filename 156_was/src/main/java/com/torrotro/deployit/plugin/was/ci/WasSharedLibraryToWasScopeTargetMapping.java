/*
 * Configuration item linking a WasSharedLibrary source to a WasScope target, with placeholder
 * key/value pairs meant for substitution in the deployed artifact.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.google.common.collect.Lists;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.ci.mapping.Mapping;

import java.util.ArrayList;
import java.util.List;

@ConfigurationItem
public class WasSharedLibraryToWasScopeTargetMapping extends Mapping<WasSharedLibrary, WasScope> {

    public static final String TARGET_DIRECTORY_KEY_NAME = "TARGET_DIRECTORY";

    @ConfigurationItemProperty(
            description = "Values for placeholders in the deployable artifact that are to be replaced. The key is the placeholder name. Example: Key: DATABASE_USER, Value: testUser",
            size = ConfigurationItemProperty.Size.LARGE)
    private List<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();

    public WasSharedLibraryToWasScopeTargetMapping() {
    }

    public WasSharedLibraryToWasScopeTargetMapping(WasSharedLibrary source, WasScope target) {
        super(source, target);
    }

    /**
     * Keeps the given list itself rather than a copy; pass a non-null list, because
     * getKeyValuePairs copies it.
     */
    public void setKeyValuePairs(List<KeyValuePair> keyValuePairs) {
        this.keyValuePairs = keyValuePairs;
    }

    /**
     * Returns a fresh copy made with Guava, so edits to the result leave the mapping unchanged;
     * use setKeyValuePairs to replace the pairs.
     */
    public List<KeyValuePair> getKeyValuePairs() {
        return Lists.newArrayList(keyValuePairs);
    }

}
