/*
 * Enumerates five version constants; their declaration order fixes ordinal() and compareTo()
 * results.
 */
package com.torrotro.deployit.plugin.osb.ci;

public enum OsbVersion {
    ALSB_3_0,
    OSB_3_0,
    OSB10gR31,
    OSB_11g,
    OSB_11g1;
}
