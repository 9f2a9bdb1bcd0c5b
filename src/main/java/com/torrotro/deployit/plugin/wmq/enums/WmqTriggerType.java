/*
 * Four trigger type constants: DEPTH, EVERY, FIRST and NONE.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqTriggerType {
  DEPTH,
  EVERY,
  FIRST,
  NONE
}
