package com.torrotro.deployit.engine.spi.event;

import org.joda.time.DateTime;

/**
 * Audit event in the "task" category: a task was scheduled to start at a (UTC) time.
 */
public class TaskScheduledEvent extends AuditableDeployitEvent {
    public TaskScheduledEvent(String taskId, DateTime time) {
        super("task", String.format("Task %s scheduled at %s", taskId, time));
    }
}
