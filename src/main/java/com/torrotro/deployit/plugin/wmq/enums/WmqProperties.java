/*
 * Four constants; RFH2 comes last, at ordinal 3, after NONE.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqProperties {
    COMPATABILITY,
    MESSAGE_PROPERTIES,
    NONE,
    RFH2
}
