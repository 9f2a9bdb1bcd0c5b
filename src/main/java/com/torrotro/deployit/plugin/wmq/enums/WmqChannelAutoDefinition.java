/*
 * A two-way choice held as an enum; a field of this type can also be null.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelAutoDefinition {
    ENABLED,
    DISABLED
}
