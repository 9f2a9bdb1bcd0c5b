/*
 * Three OSB release identifiers, as plain constants with no behavior.
 */
package com.torrotro.deployit.plugin.osb.ci;

public enum OsbVersion {
    ALSB_3_0,
    OSB_3_0,
    OSB_11g
}
