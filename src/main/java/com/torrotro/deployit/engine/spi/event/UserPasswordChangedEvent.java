package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "security" category: a user's password was changed.
 */
public class UserPasswordChangedEvent extends AuditableDeployitEvent {
    public UserPasswordChangedEvent(String user) {
        super("security", String.format("Changed password of user %s", user));
    }
}
