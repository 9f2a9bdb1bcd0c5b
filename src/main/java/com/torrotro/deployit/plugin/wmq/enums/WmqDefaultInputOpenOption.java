/*
 * Two constants; values() returns INPUT_EXCLUSIVE and then INPUT_SHARED.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqDefaultInputOpenOption {
    INPUT_EXCLUSIVE,
    INPUT_SHARED
}
