/*
 * A test configuration item whose only property is a parent of type AnotherDummyInfrastructure,
 * declared as a containment reference and read or written through a plain getter and setter.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

public class AnotherDummyInfrastructureChild extends BaseConfigurationItem {

    @Property(asContainment = true)
    private AnotherDummyInfrastructure parent;

    public AnotherDummyInfrastructure getParent() {
        return parent;
    }

    public void setParent(AnotherDummyInfrastructure parent) {
        this.parent = parent;
    }
}
