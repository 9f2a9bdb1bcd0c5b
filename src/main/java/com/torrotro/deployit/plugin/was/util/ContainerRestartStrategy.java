package com.torrotro.deployit.plugin.was.util;

/**
 * Ordinals: NONE 0, STOP_START 1, RESTART 2; NONE is a constant, not null.
 */
public enum ContainerRestartStrategy {
    NONE, // do not restart anything
    STOP_START, RESTART; // restart an already-deployed artifact
}
