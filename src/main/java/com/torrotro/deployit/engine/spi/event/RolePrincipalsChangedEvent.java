package com.torrotro.deployit.engine.spi.event;

import java.util.List;

/**
 * Audit event in the "security" category: the principals of roles were replaced (one "role => principals" line per role).
 */
public class RolePrincipalsChangedEvent extends AuditableDeployitEvent {
    public RolePrincipalsChangedEvent(List<String> rolePrincipals) {
        super("security", String.format("Role assignments set to %s", rolePrincipals));
    }
}
