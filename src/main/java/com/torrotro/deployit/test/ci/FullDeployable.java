package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployable;

/**
 * A test deployable with an int property and an optional CI reference.
 */
public class FullDeployable extends BaseDeployable {

    @Property
    private int intProperty;

    /**
     * Optional reference to another FullDeployable, possibly itself; it has no getter or setter.
     */
    @Property(required = false)
    private FullDeployable ci;

    public int getIntProperty() {
        return intProperty;
    }

    public void setIntProperty(int intProperty) {
        this.intProperty = intProperty;
    }

}
