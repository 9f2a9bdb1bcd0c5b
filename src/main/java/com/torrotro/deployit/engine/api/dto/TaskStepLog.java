package com.torrotro.deployit.engine.api.dto;

/**
 * The log of one step of an active task (all its lines, attempt after attempt).
 */
public class TaskStepLog extends AbstractDto {
    private final String taskId;
    private final String stepPath;
    private final String log;

    public TaskStepLog(String taskId, String stepPath, String log) {
        this.taskId = taskId;
        this.stepPath = stepPath;
        this.log = log;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getStepPath() {
        return stepPath;
    }

    public String getLog() {
        return log;
    }
}
