/*
 * An inspectable dummy queue container that must contain a dummy host. It carries a hostName and
 * an optional password property, and the host and hostName are exposed through plain getters and
 * setters.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

@Metadata(inspectable = true)
public class DummyJeeQueue extends DummyContainer {

    /**
     * Marked required, unlike password.
     */
    @Property(required = true, asContainment = true, description = "Host on which the DummyJeeQueue is configured")
    private DummyHost host;

    @Property
    private String hostName;

    @Property(required = false, password = true)
    private String password;

    public DummyJeeQueue() {
    }

    public DummyHost getHost() {
        return host;
    }

    public void setHost(DummyHost host) {
        this.host = host;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String name) {
        this.hostName = name;
    }
}
