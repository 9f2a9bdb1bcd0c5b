package com.torrotro.deployit.engine.api.execution;

/**
 * Whether the satellite that runs a block can be reached.
 */
public enum SatelliteConnectionState {
    REACHABLE, UNREACHABLE
}
