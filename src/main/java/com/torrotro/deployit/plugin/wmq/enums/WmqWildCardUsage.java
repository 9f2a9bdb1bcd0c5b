/*
 * Two wildcard usage constants: topic-level and character-level wildcard matching.
 */
package com.torrotro.deployit.plugin.wmq.enums;

public enum WmqWildCardUsage{
  TOPIC_LEVEL_WILDCARD,
  CHARACTER_LEVEL_WILDCARD
}
