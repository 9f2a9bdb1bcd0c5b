/*
 * Declares a configuration item, with no metadata annotation, carrying one string property that
 * has no accessors.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

public class SuperObjectWithConfigurationItemProperty extends BaseConfigurationItem {

    @Property
    private String propertyInTheSuperClass;
}
