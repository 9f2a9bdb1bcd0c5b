/*
 * Two constants, declared in the same order as WmqChannelAutoDefinition.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelAutoDefinitionEvents {
    ENABLED,
    DISABLED
}
