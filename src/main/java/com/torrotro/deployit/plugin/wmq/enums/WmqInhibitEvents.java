/*
 * Two constants, ENABLED and then DISABLED.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqInhibitEvents {
    ENABLED,
    DISABLED
}
