package com.torrotro.deployit.engine.api.dto;

/**
 * The state of one block or step (by path) of an active task.
 */
public class TaskPathStatus extends AbstractDto {
    private final String taskId;
    private final String path;
    private final String status;

    public TaskPathStatus(String taskId, String path, String status) {
        this.taskId = taskId;
        this.path = path;
        this.status = status;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getPath() {
        return path;
    }

    public String getStatus() {
        return status;
    }
}
