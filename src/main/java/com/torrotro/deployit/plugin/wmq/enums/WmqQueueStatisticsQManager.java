/*
 * Like WmqQueueStatistics, with NONE replacing QUEUE_MANAGER at ordinal 2.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqQueueStatisticsQManager {
    OFF,
    ON,
    NONE
}
