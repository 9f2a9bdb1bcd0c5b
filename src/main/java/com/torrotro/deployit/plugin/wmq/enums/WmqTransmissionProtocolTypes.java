/*
 * Four transmission protocol constants: TCP, LU6, NET_BIOS and SPX.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqTransmissionProtocolTypes {
  TCP,
  LU6,
  NET_BIOS,
  SPX
}
