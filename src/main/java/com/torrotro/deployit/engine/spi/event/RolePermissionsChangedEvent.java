package com.torrotro.deployit.engine.spi.event;

import java.util.List;

/**
 * Audit event in the "security" category: the permissions granted to a role were replaced.
 */
public class RolePermissionsChangedEvent extends AuditableDeployitEvent {
    public RolePermissionsChangedEvent(String role, List<String> permissions) {
        super("security", String.format("Permissions of role %s set to %s", role, permissions));
    }
}
