/*
 * Two trigger control constants, OFF and ON, for queue triggering.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqTriggerControl {
  OFF,
  ON
}
