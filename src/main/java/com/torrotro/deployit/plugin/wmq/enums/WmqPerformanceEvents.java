/*
 * Two constants, ENABLED at ordinal 0 and DISABLED at ordinal 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqPerformanceEvents {
    ENABLED,
    DISABLED
}
