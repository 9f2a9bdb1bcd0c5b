/*
 * An infrastructure-root item declaring one required property of each kind: a list of key-value
 * pairs, an int, a String, a boolean, a single CI reference, a set of CIs and a set of strings. It
 * declares no accessors.
 */
package com.torrotro.deployit.plugin.test;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.ci.mapping.KeyValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@ConfigurationItem(description = "A CI that contains every type of property", root = ConfigurationItemRoot.INFRASTRUCTURE)
public class TestConfigurationItemWithEveryTypeOfProperty extends BaseConfigurationItem {

    /**
     * Only this list starts non-null, as an empty ArrayList; the string, CI and set fields start
     * null, and the int and boolean start at 0 and false.
     */
    @ConfigurationItemProperty(required = true)
    private List<KeyValuePair> keyValuePairs = new ArrayList<KeyValuePair>();

    @ConfigurationItemProperty(required = true)
    private int integerProp;

    @ConfigurationItemProperty(required = true)
    private String stringProp;

    @ConfigurationItemProperty(required = true)
    private boolean booleanProp;

    @ConfigurationItemProperty(required = true)
    private DummyJeeServer ciProp;

    @ConfigurationItemProperty(required = true)
    private Set<DummyJeeServer> ciSetProp;

    @ConfigurationItemProperty(required = true)
    private Set<String> setOfStringsProp;

}
