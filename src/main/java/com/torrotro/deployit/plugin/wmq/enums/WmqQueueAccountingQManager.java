/*
 * Like WmqQueueAccounting, with NONE taking QUEUE_MANAGER's ordinal 0.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqQueueAccountingQManager {
    NONE,
    ON,
    OFF
}
