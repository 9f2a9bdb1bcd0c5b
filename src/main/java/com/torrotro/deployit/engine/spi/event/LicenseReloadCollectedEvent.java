package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "server" category: the licence was read again.
 */
public class LicenseReloadCollectedEvent extends AuditableDeployitEvent {
    public LicenseReloadCollectedEvent() {
        super("server", "License reloaded");
    }
}
