/*
 * Four constants for undelivered non-persistent responses, spelled exactly as declared.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqUndeliveredNonPersistentResponse {
  DISACRD,
  KEEP,
  NORMAL,
  SAFE
}
