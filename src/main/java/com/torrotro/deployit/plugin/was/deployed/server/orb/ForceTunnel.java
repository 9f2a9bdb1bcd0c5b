/*
 * Three constants choosing when tunnelling is forced: whenrequired, always or never.
 */
package com.torrotro.deployit.plugin.was.deployed.server.orb;

public enum ForceTunnel {
    whenrequired, always, never
}
