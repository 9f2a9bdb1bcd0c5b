/*
 * Two constants, ENABLED and then DISABLED; valueOf needs the exact upper-case names.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqRemoteEvents {
    ENABLED,
    DISABLED
}
