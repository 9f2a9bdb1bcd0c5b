/*
 * A container held under a dummy host, which it exposes through a getter only.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;

public class DummyJeeServerOnDummyHost extends BaseContainer {

    @Property(asContainment = true)
    private DummyHost host;

    public DummyJeeServerOnDummyHost() {
    }

    public DummyHost getHost() {
        return host;
    }
}
