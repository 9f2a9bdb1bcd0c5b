/*
 * Declares an infrastructure configuration item with two string properties: one marked hidden with
 * a default value, and one ordinary property read and written through a getter and setter.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class HiddenPropertyCi extends BaseConfigurationItem {

    @Property(hidden = true, defaultValue = "foo")
    private String foo;

    @Property
    private String bar;

    public String getBar() {
        return bar;
    }

    public void setBar(String bar) {
        this.bar = bar;
    }
}
