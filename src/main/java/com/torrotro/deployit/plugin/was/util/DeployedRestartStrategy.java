package com.torrotro.deployit.plugin.was.util;

/**
 * Four constants; NONE is distinct from a null field value.
 */
public enum DeployedRestartStrategy {
    NONE, // do not restart anything
    STOP, START, STOP_START // stop the deployed, start the deployed, stop+start the deployed (cluster: separately)
}
