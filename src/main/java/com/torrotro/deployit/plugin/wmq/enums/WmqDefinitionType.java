/*
 * Two constants, PERMANENT_DYNAMIC and TEMPORARY_DYNAMIC, at ordinals 0 and 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqDefinitionType {
    PERMANENT_DYNAMIC,
    TEMPORARY_DYNAMIC
}
