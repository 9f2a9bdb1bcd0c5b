/*
 * Test-plugin infrastructure container that describes a host by optional string properties:
 * operating system, address, login and access method. Each property is held exactly as its setter
 * receives it.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

/** A host of the test plugin that test servers run on. */
@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class DummyHost extends BaseContainer {
    @Property(required = false)
    private String os;
    @Property(required = false)
    private String address;
    @Property(required = false)
    private String username;
    /**
     * password = true marks this property as a password in the property metadata, unlike the other
     * properties.
     */
    @Property(required = false, password = true)
    private String password;
    @Property(required = false)
    private String accessMethod;
    public void setOs(String os) { this.os = os; }
    public void setAddress(String address) { this.address = address; }
    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }
    public void setAccessMethod(String accessMethod) { this.accessMethod = accessMethod; }
}
