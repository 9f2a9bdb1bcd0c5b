/*
 * Three data replication modes: BOTH, CLIENT or SERVER.
 */
package com.torrotro.deployit.plugin.was.deployed.session;

public enum DataReplicationMode {
    BOTH, CLIENT, SERVER
}
