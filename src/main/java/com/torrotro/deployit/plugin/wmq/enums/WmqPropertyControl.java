/*
 * Four constants; the first three match WmqChannelPropertyControl in order.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqPropertyControl {
    COMPATABILITY,
    NONE,
    ALL,
    FORCE_MQ_RFH2
}
