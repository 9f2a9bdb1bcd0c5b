/*
 * Same order as WmqChannelStatisticTypes, with NONE in place of QUEUE_MANAGER.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelStatisticTypesQManager {
    HIGH,
    LOW,
    MEDIUM,
    OFF,
    NONE
}
