/*
 * Declares an inspectable DummyContainer subtype that adds a required contained DummyJeeCluster, a
 * host name and an optional password-flagged property, keeping the parent's connection and staging
 * behaviour.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

@Metadata(inspectable = true)
public class DummyDiscoveredJeeServer extends DummyContainer {
    @Property(required = true, asContainment = true, description = "DummyJeeCluster on which the DummyJeeServer server runs")
    DummyJeeCluster dummyJeeCluster;

    @Property
    private String hostName;

    /**
     * Flagged as a password, and has no getter or setter here.
     */
    @Property(password = true, required = false)
    private String password;

    public DummyJeeCluster getDummyJeeCluster() {
        return dummyJeeCluster;
    }

    public void setDummyJeeCluster(DummyJeeCluster dummyJeeCluster) {
        this.dummyJeeCluster = dummyJeeCluster;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String name) {
        this.hostName = name;
    }
}
