/*
 * Five levels; QUEUEMANAGER has no underscore, so valueOf("QUEUE_MANAGER") throws here.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqAutoCLUSSDRMonitoring {
    QUEUEMANAGER,
    OFF,
    LOW,
    MEDIUM,
    HIGH
}
