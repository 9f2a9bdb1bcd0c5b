/*
 * Four constants; unlike WmqChannelMessageCompression it has no ANY, so NONE is ordinal 0.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqMessageCompression {
    NONE,
    RLE,
    ZLIBFAST,
    ZLIBHIGH
}
