package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "security" category: a user was created.
 */
public class UserCreatedEvent extends AuditableDeployitEvent {
    public UserCreatedEvent(String user) {
        super("security", String.format("Created user %s", user));
    }
}
