/*
 * Five levels ordered HIGH, LOW, MEDIUM, so compareTo ranks HIGH before LOW.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelStatisticTypes {
    HIGH,
    LOW,
    MEDIUM,
    OFF,
    QUEUE_MANAGER
}
