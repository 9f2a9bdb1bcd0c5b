package com.torrotro.deployit.plugin.was.container;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.TypeIcon;
import com.torrotro.deployit.plugin.was.deployable.ClusterSpec;

/**
 * A WebSphere Cluster (in WAS ND).
 */
@Metadata(description = "A WebSphere cluster managed by a deployment manager (WAS ND)")
@TypeIcon("icons/types/cluster.svg")
    public class Cluster extends BaseCluster<ClusterSpec> {
}
