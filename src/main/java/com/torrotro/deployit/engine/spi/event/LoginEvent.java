/*
 * Auditable event in the "security" category, handing a fixed message to its parent.
 */
package com.torrotro.deployit.engine.spi.event;

public class LoginEvent extends AuditableDeployitEvent {

    public LoginEvent(String username) {
        super("security", String.format("Logged in", username));
    }

    public String getUsername() {
        return username;
    }
}
