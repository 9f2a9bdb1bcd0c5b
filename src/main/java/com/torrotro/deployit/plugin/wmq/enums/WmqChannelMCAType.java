/*
 * Two constants, PROCESS and THREAD; name() returns exactly these spellings.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqChannelMCAType {
    PROCESS,
    THREAD
}
