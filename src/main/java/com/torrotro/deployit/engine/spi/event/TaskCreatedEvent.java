package com.torrotro.deployit.engine.spi.event;

/**
 * Audit event in the "task" category: a deployment task was created.
 */
public class TaskCreatedEvent extends AuditableDeployitEvent {
    public TaskCreatedEvent(String taskId, String deploymentType, String deployedApplicationId) {
        super("task", String.format("Task %s created for %s of %s", taskId, deploymentType, deployedApplicationId));
    }
}
