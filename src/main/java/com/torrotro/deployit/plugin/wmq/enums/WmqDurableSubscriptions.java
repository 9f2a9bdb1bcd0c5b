/*
 * Three constants; AS_PARENT comes first, then ALLOWED and INHIBITED.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqDurableSubscriptions {
    AS_PARENT,
    ALLOWED,
    INHIBITED
}
