/*
 * Three constants: YES, NO, and a separate DISABLED value.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqDefaultReadAhead {
    YES,
    NO,
    DISABLED
}
