/*
 * Time units for a goal time period: milliseconds, seconds or minutes.
 */
package com.torrotro.deployit.plugin.was.deployed.servicepolicy;

public enum GoalTimePeriodValueUnit {

    MILLISECONDS, SECONDS, MINUTES
}
