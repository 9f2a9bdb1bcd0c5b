package com.torrotro.deployit.engine.spi.event;

/**
 * An event that goes into the audit trail: the component it concerns, what happened, and who did it.
 * EventBusHolder fills in the username when the event is published.
 */
public abstract class AuditableDeployitEvent {

    public String username;
    protected final String component;
    protected final String message;

    protected AuditableDeployitEvent(String component, String message) {
        this.component = component;
        this.message = message;
    }
}
