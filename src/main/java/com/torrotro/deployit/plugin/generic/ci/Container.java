/*
 * A generic container stored as a child of the host in its host property.
 */
package com.torrotro.deployit.plugin.generic.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;

/** A generic container directly on a host. */
@SuppressWarnings("serial")
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, description = "A container on a host, handled by scripts")
public class Container extends BaseGenericContainer {
    @Property(asContainment = true, description = "Host the container runs on")
    private Host host;

    @Override
    public Host getHost() {
        // Returns the host field as set; BaseStep opens a step's remote connection from this host.
        return host;
    }
}
