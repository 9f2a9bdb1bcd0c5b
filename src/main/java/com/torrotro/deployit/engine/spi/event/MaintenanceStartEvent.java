package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "server" category: the server entered maintenance mode.
 */
public class MaintenanceStartEvent extends AuditableDeployitEvent {
    public MaintenanceStartEvent() {
        super("server", "Maintenance mode started");
    }
}
