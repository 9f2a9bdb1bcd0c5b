package com.torrotro.deployit.plugin.was.deployed.session;

/**
 * Scope for the session manager.
 */
public enum SessionManagerScope {
    /**
     * Ordinals run from SERVER 0 to MODULE 3; reordering changes compareTo results.
     */
    SERVER, WEB_CONTAINER, APPLICATION, MODULE;
}
