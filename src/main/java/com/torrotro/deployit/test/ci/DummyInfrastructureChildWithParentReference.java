/*
 * Extends DummyInfrastructureChild with a parent of type SomeInfrastructure, declared as a
 * containment reference and reached through a plain getter and setter.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Property;

public class DummyInfrastructureChildWithParentReference extends DummyInfrastructureChild {

    @Property(asContainment = true)
    private SomeInfrastructure parent;

    public SomeInfrastructure getParent() {
        return parent;
    }

    public void setParent(SomeInfrastructure parent) {
        this.parent = parent;
    }
}
