/*
 * Configuration item that links a WasJndiProperties source to a WasScope target and carries a list
 * of placeholder key/value pairs for that link.
 */
package com.torrotro.deployit.plugin.was.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.ci.mapping.Mapping;

import java.util.ArrayList;
import java.util.List;

@ConfigurationItem
public class WasJndiPropertiesToWasScopeMapping extends Mapping<WasJndiProperties, WasScope> {

    @ConfigurationItemProperty(
            description = "Values for placeholders in the WasJndiProperties that are to be replaced. The key is the placeholder name. Example: Key: DATABASE_USER, Value: testUser",
            size = ConfigurationItemProperty.Size.LARGE)
    private List<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();

    public WasJndiPropertiesToWasScopeMapping() {
    }

    public WasJndiPropertiesToWasScopeMapping(WasJndiProperties source, WasScope target) {
        super(source, target);
    }

    public List<KeyValuePair> getKeyValuePairs() {
        return keyValuePairs;
    }

    public void setKeyValuePairs(List<KeyValuePair> keyValuePairs) {
        this.keyValuePairs = keyValuePairs;
    }

    public void addKeyValuePair(KeyValuePair keyValuePair) {
        // Re-creates the list if a setter call left it null, so adding after
        // setKeyValuePairs(null) still works.
        if (keyValuePairs == null) {
            keyValuePairs = new ArrayList<KeyValuePair>();
        }
        keyValuePairs.add(keyValuePair);
    }
}
