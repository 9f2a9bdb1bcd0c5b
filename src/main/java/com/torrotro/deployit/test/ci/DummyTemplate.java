/*
 * A test template item with an optional instanceId in the Deployment category and required address
 * and username strings; it declares no accessors.
 */
package com.torrotro.deployit.test.ci;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

public class DummyTemplate extends BaseConfigurationItem {

    @Property(required = false, category = "Deployment", description = "The ID that the created instance of this template will have.")
    private String instanceId;

    @Property(required = true)
    private String address;

    @Property(required = true)
    private String username;


}
