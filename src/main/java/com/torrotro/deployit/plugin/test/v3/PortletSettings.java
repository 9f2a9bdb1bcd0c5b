/*
 * An embedded deployable that carries one optional string setting, read and written through plain
 * accessors. Portlets hold instances of it in their settings set.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseEmbeddedDeployable;

public class PortletSettings extends BaseEmbeddedDeployable {

    @Property(required = false)
    private String mySetting;

    public String getMySetting() {
        return mySetting;
    }

    public void setMySetting(String mySetting) {
        this.mySetting = mySetting;
    }
}
