/*
 * Two constants, ENABLED and DISABLED, for start and stop events.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqStartAndStopEvents {
  ENABLED,
  DISABLED
}
