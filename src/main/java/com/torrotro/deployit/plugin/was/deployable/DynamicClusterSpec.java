/*
 * Cluster specification subtype that adds no members to ClusterSpec.
 */
package com.torrotro.deployit.plugin.was.deployable;

public class DynamicClusterSpec extends ClusterSpec {
}
