package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "task" category: a task was handed to another owner.
 */
public class TaskAssignedEvent extends AuditableDeployitEvent {
    public TaskAssignedEvent(String taskId, String owner) {
        super("task", String.format("Task %s assigned to %s", taskId, owner));
    }
}
