/*
 * Three constants; valueOf accepts only these exact upper-case names, otherwise it throws.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqActivityRecording {
    MESSAGE,
    QUEUE,
    DISABLED
}
