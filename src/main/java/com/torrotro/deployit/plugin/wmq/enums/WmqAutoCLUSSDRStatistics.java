/*
 * Same five names in the same order as WmqAutoCLUSSDRMonitoring, so the ordinals match one to one.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqAutoCLUSSDRStatistics {
    QUEUEMANAGER,
    OFF,
    LOW,
    MEDIUM,
    HIGH
}
