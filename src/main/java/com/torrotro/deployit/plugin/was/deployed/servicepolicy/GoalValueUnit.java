/*
 * Units for a goal value, limited to milliseconds and seconds.
 */
package com.torrotro.deployit.plugin.was.deployed.servicepolicy;

public enum GoalValueUnit {

        MILLISECONDS, SECONDS
}
