package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "security" category: a user's profile was changed.
 */
public class UserUpdateEvent extends AuditableDeployitEvent {
    public UserUpdateEvent(String user) {
        super("security", String.format("Updated user %s", user));
    }
}
