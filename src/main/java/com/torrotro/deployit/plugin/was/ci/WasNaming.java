package com.torrotro.deployit.plugin.was.ci;

/**
 * String constants: an underscore separator plus the words Server, Clone, Cluster and Member.
 */
public interface WasNaming {
    String SEPARATOR = "_";
    String SERVER = "Server";
    String CLONE = "Clone";
    String CLUSTER = "Cluster";
    String CLUSTER_MEMBER = "Member";
}
