/*
 * Seven constants; DEFAULT is fifth, at ordinal 4, not the first value.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqApplicationType {
    DOS,
    WINDOWS_NT,
    WINDOWS,
    CICS,
    DEFAULT,
    UNIX,
    OS400
}
