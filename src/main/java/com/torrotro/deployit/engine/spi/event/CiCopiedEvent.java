package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "repository" category: a configuration item was copied to a new id.
 */
public class CiCopiedEvent extends AuditableDeployitEvent {
    private final String newId;

    public CiCopiedEvent(String id, String newId) {
        super("repository", String.format("Copied CI %s to %s", id, newId));
        this.newId = newId;
    }

    public String getNewId() {
        return newId;
    }
}
