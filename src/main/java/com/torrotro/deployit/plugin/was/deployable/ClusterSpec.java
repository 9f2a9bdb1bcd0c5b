package com.torrotro.deployit.plugin.was.deployable;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/** Specification of a WebSphere cluster to create. */
@Metadata(description = "Specification of a WebSphere cluster")
public class ClusterSpec extends DeployableContainer {
}
