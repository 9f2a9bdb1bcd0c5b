/*
 * Static helpers that read and write a task's string metadata map under shared key names. Writes
 * are supported for archived tasks and task specifications, and reads for several task views. Each
 * helper calls getMetadata() on the given task and works on the map it returns, so a put changes
 * that task's own metadata.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.task.archive.ArchivedTask;

public final class TaskMetadata {

    /**
     * Metadata key names shared by the code that writes and reads task metadata; each key is used
     * exactly as written, case included.
     */
    public static final String APPLICATION = "application";
    public static final String VERSION = "version";
    public static final String ENVIRONMENT = "environment";
    public static final String ENVIRONMENT_ID = "environment_id";
    public static final String SATELLITE_IDS = "satellite_ids";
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

    /**
     * Writes into the map returned by getMetadata(), replacing any earlier value for the same key.
     */
    public static void putMetadata(ArchivedTask task, String property, String value) {
        task.getMetadata().put(property, value);
    }

    public static void putMetadata(TaskSpecification task, String property, String value) {
        task.getMetadata().put(property, value);
    }

    /**
     * Returns null when the key is absent; the cast throws ClassCastException if the stored value
     * is not a String.
     */
    public static String getMetadata(TaskWithBlock task, String property) {
        return (String)task.getMetadata().get(property);
    }

    public static String getMetadata(ArchivedTask task, String property) {
        return (String)task.getMetadata().get(property);
    }

    public static String getMetadata(TaskWithSteps task, String property) {
        return (String)task.getMetadata().get(property);
    }

    public static String getMetadata(TaskState task, String property) {
        return (String)task.getMetadata().get(property);
    }

    public static String getMetadata(TaskSpecification task, String property) {
        return (String)task.getMetadata().get(property);
    }

    /**
     * Unlike getMetadata, this tells an absent key apart from a key stored with a null value.
     */
    public static boolean metadataContainsKey(TaskWithBlock task, String property) {
        return task.getMetadata().containsKey(property);
    }

    public static boolean metadataContainsKey(TaskWithSteps task, String property) {
        return task.getMetadata().containsKey(property);
    }

    public static boolean metadataContainsKey(ArchivedTask task, String property) {
        return task.getMetadata().containsKey(property);
    }

}
