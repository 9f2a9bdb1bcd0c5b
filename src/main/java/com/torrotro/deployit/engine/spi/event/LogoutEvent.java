/*
 * Auditable "security" event that stores the given username in its own field, returned by
 * getUsername.
 */
package com.torrotro.deployit.engine.spi.event;

public class LogoutEvent extends AuditableDeployitEvent {

    private String username;

    public LogoutEvent(String username) {
        super("security", String.format("Logged out", username));
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
