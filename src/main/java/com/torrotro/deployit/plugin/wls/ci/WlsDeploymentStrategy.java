/*
 * Strategies an artifact mapping can carry, and both mappings default to CLASSIC.
 */
package com.torrotro.deployit.plugin.wls.ci;

public enum WlsDeploymentStrategy {
    CLASSIC, STOP_START, SIDE_BY_SIDE;
}
