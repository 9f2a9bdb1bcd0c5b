package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "task" category: a task was started.
 */
public class TaskStartedEvent extends AuditableDeployitEvent {
    public TaskStartedEvent(String taskId) {
        super("task", String.format("Task %s started", taskId));
    }
}
