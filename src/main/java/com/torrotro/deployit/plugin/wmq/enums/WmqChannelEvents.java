/*
 * Three constants; besides ENABLED and DISABLED, EXCEPTION is a third state.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelEvents {
    ENABLED,
    DISABLED,
    EXCEPTION
}
