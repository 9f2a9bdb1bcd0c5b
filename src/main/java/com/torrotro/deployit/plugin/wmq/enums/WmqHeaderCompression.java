/*
 * Two constants, NONE and SYSTEM; NONE is ordinal 0.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqHeaderCompression {
    NONE,
    SYSTEM
}
