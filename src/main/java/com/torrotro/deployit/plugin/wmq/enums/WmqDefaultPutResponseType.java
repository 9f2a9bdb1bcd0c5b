/*
 * Two constants, SYNCHRONOUS first and ASYNCHRONOUS second.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqDefaultPutResponseType {
    SYNCHRONOUS,
    ASYNCHRONOUS
}
