package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "repository" category: a garbage collection of the repository was run.
 */
public class RepositoryGarbageCollectedEvent extends AuditableDeployitEvent {
    public RepositoryGarbageCollectedEvent() {
        super("repository", "Repository garbage collected");
    }
}
