/*
 * Time units for a goal delta value: milliseconds, seconds or minutes.
 */
package com.torrotro.deployit.plugin.was.deployed.servicepolicy;

public enum GoalDeltaValueUnit {
        MILLISECONDS, SECONDS, MINUTES
}
