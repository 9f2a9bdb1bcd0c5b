/*
 * Seven goal importance levels declared from HIGHEST down to LOWEST, so ordinal order runs from
 * most to least important.
 */
package com.torrotro.deployit.plugin.was.deployed.servicepolicy;

public enum GoalImportance {

    HIGHEST,
    VERY_HIGH,
    HIGH,
    MEDIUM,
    LOW,
    VERY_LOW,
    LOWEST

}
