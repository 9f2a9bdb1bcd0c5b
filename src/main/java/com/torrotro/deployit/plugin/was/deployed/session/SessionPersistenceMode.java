package com.torrotro.deployit.plugin.was.deployed.session;

/**
 * The session persistence mode.
 */
public enum SessionPersistenceMode {
    /**
     * NONE is a real constant and is distinct from a null field value.
     */
    NONE, DATABASE, DATA_REPLICATION;
}
