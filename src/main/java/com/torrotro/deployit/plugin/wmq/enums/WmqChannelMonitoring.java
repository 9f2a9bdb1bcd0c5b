/*
 * Type of the channelMonitoring property; five levels, with QUEUE_MANAGER at ordinal 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelMonitoring {
    OFF,
    QUEUE_MANAGER,
    LOW,
    MEDIUM,
    HIGH
}
