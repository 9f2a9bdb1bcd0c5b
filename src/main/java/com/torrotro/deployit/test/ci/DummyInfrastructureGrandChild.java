/*
 * A test item whose only property is a required containment reference to a
 * DummyInfrastructureChild parent, adding a third level below DummyInfrastructure and its
 * children.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

public class DummyInfrastructureGrandChild extends BaseConfigurationItem {

    public DummyInfrastructureChild getParent() {
        return parent;
    }

    public void setParent(DummyInfrastructureChild parent) {
        this.parent = parent;
    }

    @Property(asContainment = true, required = true)
    private DummyInfrastructureChild parent;
}
