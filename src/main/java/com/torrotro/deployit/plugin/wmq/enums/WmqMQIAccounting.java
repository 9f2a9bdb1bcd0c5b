/*
 * Two constants, ON and OFF; ON is ordinal 0.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqMQIAccounting {
    ON,
    OFF
}
