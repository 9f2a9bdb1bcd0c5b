/*
 * Two constants, QUEUE and TOPIC, so a switch over it needs only two cases.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqBaseType {
    QUEUE,
    TOPIC
}
