package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "task" category: a task was aborted.
 */
public class TaskAbortedEvent extends AuditableDeployitEvent {
    public TaskAbortedEvent(String taskId) {
        super("task", String.format("Task %s aborted", taskId));
    }
}
