/*
 * Same names and order as WmqQueueDepthLowEvents.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqQueueDepthMaxEvents {
    ENABLED,
    DISABLED
}
