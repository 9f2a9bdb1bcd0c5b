/*
 * Two constants, OPTIONAL at ordinal 0 and REQUIRED at ordinal 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqSSLClientAuthentication {
    OPTIONAL,
    REQUIRED
}
