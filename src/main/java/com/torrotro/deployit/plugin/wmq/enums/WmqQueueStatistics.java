/*
 * Three constants; QUEUE_MANAGER comes last, at ordinal 2.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqQueueStatistics {
    OFF,
    ON,
    QUEUE_MANAGER
}
