/*
 * Three constants; WmqPropertyControl has the same three and adds FORCE_MQ_RFH2 fourth.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelPropertyControl {
    COMPATABILITY,
    NONE,
    ALL
}
