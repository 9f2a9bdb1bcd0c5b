/*
 * Three goal types: discretionary, average response time or percentile response time.
 */
package com.torrotro.deployit.plugin.was.deployed.servicepolicy;

public enum GoalType {
        DISCRETIONARY, AVERAGE_RESPONSE_TIME, PERCENTILE_RESPONSE_TIME
}
