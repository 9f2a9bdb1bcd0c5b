/*
 * A DummyEarMapping subclass that adds only an explicit no-argument constructor and inherits the
 * source-location check in postInit.
 */
package com.torrotro.deployit.plugin.test;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem
public class SpecialDummyEarMapping extends DummyEarMapping {

    public SpecialDummyEarMapping() {
        // constructor without parameters
    }
}
