/*
 * Two constants; HARDENED is first and NOT_HARDENED second, at ordinals 0 and 1.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqHardengetBackout {
    HARDENED,
    NOT_HARDENED
}
