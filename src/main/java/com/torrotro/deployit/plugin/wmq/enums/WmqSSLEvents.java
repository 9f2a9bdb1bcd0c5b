/*
 * Two constants; ENABLED is declared first and DISABLED second.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqSSLEvents {
    ENABLED,
    DISABLED
}
