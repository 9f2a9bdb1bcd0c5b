package com.torrotro.deployit.plugin.was.deployed.session;

/**
 * Options for writing session frequency.
 */
public enum WriteFrequency {
    /**
     * Three options; the uppercase, underscored names must match exactly for valueOf().
     */
    TIME_BASED_WRITE, END_OF_SERVLET_SERVICE, MANUAL_UPDATE;
}
