/*
 * Two constants; NORMAL comes before HIGH, so NORMAL.compareTo(HIGH) is negative.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqNPMClass {
    NORMAL,
    HIGH
}
