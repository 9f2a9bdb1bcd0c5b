/*
 * Like WmqChannelMonitoring, but NONE takes the place of QUEUE_MANAGER at ordinal 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelMonitoringQManager {
    OFF,
    NONE,
    LOW,
    MEDIUM,
    HIGH
}
