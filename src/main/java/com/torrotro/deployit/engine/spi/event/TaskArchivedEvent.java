package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "task" category: a task was archived.
 */
public class TaskArchivedEvent extends AuditableDeployitEvent {
    public TaskArchivedEvent(String taskId) {
        super("task", String.format("Task %s archived", taskId));
    }
}
