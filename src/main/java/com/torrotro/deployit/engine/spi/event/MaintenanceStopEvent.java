package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "server" category: the server left maintenance mode.
 */
public class MaintenanceStopEvent extends AuditableDeployitEvent {
    public MaintenanceStopEvent() {
        super("server", "Maintenance mode stopped");
    }
}
