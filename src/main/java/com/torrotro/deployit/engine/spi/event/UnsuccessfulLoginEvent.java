package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "security" category for a login refused for bad credentials. It keeps the
 * name that was tried, as nobody is logged in when it is published.
 */
public class UnsuccessfulLoginEvent extends AuditableDeployitEvent {

    private final String username;

    public UnsuccessfulLoginEvent(String username) {
        super("security", String.format("Unsuccessful login attempt for %s", username));
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
