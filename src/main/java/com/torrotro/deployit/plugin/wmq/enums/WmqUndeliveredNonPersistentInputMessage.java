/*
 * Two constants, DISCARD and KEEP, for undelivered non-persistent input messages.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqUndeliveredNonPersistentInputMessage {
  DISCARD,
  KEEP
}
