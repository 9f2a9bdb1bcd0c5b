/*
 * A host whose protocol defaults to local and whose reported type is always overthere.LocalHost,
 * whatever its configuration.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;

public class DummyLocalhostHost extends Host {

    @Property(defaultValue = "local", description = "Protocol to use when connecting to the localhost")
    private String protocol;
    
    @Override
    public Type getType() {
        return Type.valueOf("overthere.LocalHost");
    }
}
