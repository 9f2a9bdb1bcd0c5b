/*
 * Three constants, WSTX_10, WSTX_11 and WSTX_12, for the default WSTX spec level.
 */
package com.torrotro.deployit.plugin.was.deployed.server.transaction;

public enum DefaultWSTXSpecLevel {

    WSTX_10, WSTX_11, WSTX_12
}
