/*
 * Same order as WmqQueueMonitoring, with NONE replacing QUEUE_MANAGER at ordinal 4.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqQueueMonitoringQManager {
    HIGH,
    LOW,
    MEDIUM,
    OFF,
    NONE
}
