/*
 * Two constants, with the same names and order as WmqMQIAccounting.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqMQIStatistics {
    ON,
    OFF
}
