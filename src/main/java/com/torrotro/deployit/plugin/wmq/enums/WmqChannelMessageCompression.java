/*
 * Type of the messageCompression channel property; five constants, with ANY first and NONE second.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelMessageCompression {
    ANY,
    NONE,
    RLE,
    ZLIBFAST,
    ZLIBHIGH
}
