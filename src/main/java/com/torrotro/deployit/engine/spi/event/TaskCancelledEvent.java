package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "task" category: a task was cancelled.
 */
public class TaskCancelledEvent extends AuditableDeployitEvent {
    public TaskCancelledEvent(String taskId) {
        super("task", String.format("Task %s cancelled", taskId));
    }
}
