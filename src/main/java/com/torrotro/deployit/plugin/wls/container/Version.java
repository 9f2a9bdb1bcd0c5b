/*
 * Enumerates four WebLogic major versions, 9 through 12, as constants.
 */
package com.torrotro.deployit.plugin.wls.container;

public enum Version {
    WEBLOGIC_9,

    WEBLOGIC_10,

    WEBLOGIC_11,

    WEBLOGIC_12
}
