package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "task" category: a task was stopped.
 */
public class TaskStoppedEvent extends AuditableDeployitEvent {
    public TaskStoppedEvent(String taskId) {
        super("task", String.format("Task %s stopped", taskId));
    }
}
