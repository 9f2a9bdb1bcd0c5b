/*
 * A host type that adds a protocol property defaulting to ssh.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;

public class DummyOverthereHost extends Host {

    @Property(defaultValue = "ssh", description = "Protocol to use when connecting to this host")
    private String protocol;
}
