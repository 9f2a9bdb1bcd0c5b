package com.torrotro.deployit.plugin.generic.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.overthere.HostContainer;

/** A generic container inside another one (for example a server in a domain); it runs on its parent's host. */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "A container inside another container, handled by scripts")
public class NestedContainer extends BaseGenericContainer {
    @Property(asContainment = true, description = "Container this one is part of")
    private HostContainer parentContainer;

    public HostContainer getParentContainer() {
        return parentContainer;
    }

    @Override
    public Host getHost() {
        return parentContainer.getHost();
    }
}
