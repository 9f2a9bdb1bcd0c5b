package com.torrotro.deployit.plugin.was.util;

/**
 * ATOMIC has ordinal 0 and GROUPED has ordinal 1.
 */
public enum RolloutStrategy {
    ATOMIC, // rollout on all nodes at once
    GROUPED; // rollout on one node at a time
}
