package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.udm.Container;

/** A container that lives on a host: scripts for it run through that host's connection. */
public interface HostContainer extends Container {
    Host getHost();
}
