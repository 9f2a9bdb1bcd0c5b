/*
 * WebLogic major versions, listed from 8 through 11.
 */
package com.torrotro.deployit.plugin.wls.ci;

public enum WlsVersion {
    WEBLOGIC_8, WEBLOGIC_9, WEBLOGIC_10, WEBLOGIC_11
}
