/*
 * Two constants, ON_OPEN at ordinal 0 and NOT_FIXED at ordinal 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqDefaultBindType {
    ON_OPEN,
    NOT_FIXED
}
