/*
 * Three bootstrap policies: members only, SIB service enabled, or members and nominated.
 */
package com.torrotro.deployit.plugin.was.deployed.sibus;

public enum BootstrapPolicy {
    MEMBERS_ONLY, SIBSERVICE_ENABLED, MEMBERS_AND_NOMINATED
}
