/*
 * Static helpers that read and write string metadata on several task types, each call going
 * straight to the task's own metadata map under a key. The constants name the keys used with them,
 * so writers and readers agree on spelling. Only ArchivedTask and TaskSpecification have writers;
 * reads are offered for five types and key checks for two. The private constructor keeps the class
 * from being instantiated.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.task.archive.ArchivedTask;

public final class TaskMetadata {

    public static final String APPLICATION = "application";
    public static final String VERSION = "version";
    public static final String ENVIRONMENT = "environment";
    public static final String ENVIRONMENT_ID = "environment_id";
    public static final String TASK_TYPE = "taskType";
    public static final String TASK_NAME = "taskName";
    public static final String TASK_LABEL = "taskLabel";
    public static final String CONTROL_TASK_TARGET_CI = "controlTaskTargetCI";
    public static final String CLOUD_ENVIRONMENT_ID = "cloudEnvironmentId";
    public static final String CLOUD_ENVIRONMENT_TEMPLATE_ID = "cloudEnvironmentTemplateId";
    public static final String CLOUD_OPERATION = "cloudOperation";
    public static final String ROLLBACK_TASK = "rollbackTask";

    private TaskMetadata() {
    }

    public static void putMetadata(ArchivedTask task, String property, String value) {
        // Replaces any value already stored under the same key.
        task.getMetadata().put(property, value);
    }

    public static void putMetadata(TaskSpecification task, String property, String value) {
        task.getMetadata().put(property, value);
    }

    public static String getMetadata(TaskWithBlock task, String property) {
        return task.getMetadata().get(property);
    }

    public static String getMetadata(ArchivedTask task, String property) {
        return task.getMetadata().get(property);
    }

    public static String getMetadata(TaskWithSteps task, String property) {
        return task.getMetadata().get(property);
    }

    public static String getMetadata(TaskState task, String property) {
        return task.getMetadata().get(property);
    }

    public static String getMetadata(TaskSpecification task, String property) {
        return task.getMetadata().get(property);
    }

    /**
     * Answers presence from the map's keys directly, rather than by testing what getMetadata
     * returns.
     */
    public static boolean metadataContainsKey(TaskWithBlock task, String property) {
        return task.getMetadata().containsKey(property);
    }

    public static boolean metadataContainsKey(TaskWithSteps task, String property) {
        return task.getMetadata().containsKey(property);
    }
}
