package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "security" category: a user was deleted.
 */
public class UserDeletedEvent extends AuditableDeployitEvent {
    public UserDeletedEvent(String user) {
        super("security", String.format("Deleted user %s", user));
    }
}
