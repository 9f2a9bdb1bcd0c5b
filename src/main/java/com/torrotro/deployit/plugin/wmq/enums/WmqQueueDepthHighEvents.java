/*
 * Two constants with DISABLED first, unlike the low and max depth enums.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqQueueDepthHighEvents {
    DISABLED,
    ENABLED
}
