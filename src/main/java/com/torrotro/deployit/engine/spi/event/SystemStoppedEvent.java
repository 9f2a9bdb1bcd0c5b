package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "server" category: the server is shutting down.
 */
public class SystemStoppedEvent extends AuditableDeployitEvent {
    public SystemStoppedEvent() {
        super("server", "System stopped");
    }
}
