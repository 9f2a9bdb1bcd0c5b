package com.torrotro.deployit.plugin.was.deployed.session;

/**
 * Options for writing session contents.
 */
public enum WriteContents {
    /**
     * Only two options; valueOf() rejects any other name with IllegalArgumentException.
     */
    ALL_SESSION_ATTRIBUTES, ONLY_UPDATED_ATTRIBUTES;
}
