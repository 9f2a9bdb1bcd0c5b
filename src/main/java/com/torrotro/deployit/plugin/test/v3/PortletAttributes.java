/*
 * An embedded deployable that carries one optional string attribute, read and written through a
 * plain getter and setter. Portlets hold instances of it in their attribute list.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseEmbeddedDeployable;

public class PortletAttributes extends BaseEmbeddedDeployable {

    @Property(required = false)
    private String myAttribute;
    
    public String getMyAttribute() {
        return myAttribute;
    }

    public void setMyAttribute(String myAttribute) {
        this.myAttribute = myAttribute;
    }
}
