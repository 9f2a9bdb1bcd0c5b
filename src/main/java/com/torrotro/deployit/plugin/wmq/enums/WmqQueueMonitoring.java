/*
 * Five constants; HIGH is ordinal 0 and QUEUE_MANAGER is ordinal 4.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqQueueMonitoring {
    HIGH,
    LOW,
    MEDIUM,
    OFF,
    QUEUE_MANAGER
}
