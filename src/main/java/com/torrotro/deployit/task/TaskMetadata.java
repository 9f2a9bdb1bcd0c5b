/*
 * Holds the string keys for task metadata entries, such as application, environment, task type and
 * control-task target, plus static helpers that read and write those entries. Each helper takes an
 * archived task, a task specification or a serializable task and makes one call on the object that
 * the task's getMetadata returns. Writing is offered for archived tasks and task specifications,
 * reading for serializable tasks and task specifications, and the key check only for serializable
 * tasks.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.execution.SerializableTask;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.task.archive.ArchivedTask;

public final class TaskMetadata {

    /**
     * The values are the exact strings stored and mix snake_case and camelCase, so a key typed by
     * hand must match spelling and case exactly.
     */
    public static final String APPLICATION = "application";
    public static final String APPLICATION_INTERNAL_ID = "application_internal_id";
    public static final String APPLICATION_SECURED_CI = "application_secured_ci";
    public static final String APPLICATION_DIRECTORY_REFERENCE = "application_directory_ref";
    public static final String VERSION = "version";
    public static final String ENVIRONMENT = "environment";
    public static final String ENVIRONMENT_ID = "environment_id";
    public static final String ENVIRONMENT_INTERNAL_ID = "environment_internal_id";
    public static final String ENVIRONMENT_SECURED_CI = "environment_secured_ci";
    public static final String ENVIRONMENT_DIRECTORY_REFERENCE = "environment_directory_ref";
    public static final String SATELLITE_IDS = "satellite_ids";
    public static final String TASK_TYPE = "taskType";
    public static final String WORKER_NAME = "worker_name";
    public static final String TASK_NAME = "taskName";
    public static final String TASK_LABEL = "taskLabel";
    public static final String CONTROL_TASK_TARGET_CI = "controlTaskTargetCI";
    public static final String CONTROL_TASK_TARGET_INTERNAL_CI = "controlTaskTargetInternalCI";
    public static final String CONTROL_TASK_TARGET_SECURED_CI = "controlTaskTargetSecureCI";
    public static final String CONTROL_TASK_TARGET_DIRECTORY_REFERENCE = "controlTaskTargetDirectoryRef";
    public static final String CLOUD_ENVIRONMENT_ID = "cloudEnvironmentId";
    public static final String CLOUD_ENVIRONMENT_TEMPLATE_ID = "cloudEnvironmentTemplateId";
    public static final String CLOUD_OPERATION = "cloudOperation";
    public static final String ROLLBACK_TASK = "rollbackTask";

    /**
     * Private constructor: the class holds only constants and static helpers, so it is never
     * instantiated.
     */
    private TaskMetadata() {
    }

    public static void putMetadata(ArchivedTask task, String propertyName, String propertyValue) {
        task.getMetadata().put(propertyName, propertyValue);
    }

    public static void putMetadata(TaskSpecification task, String propertyName, String propertyValue) {
        task.getMetadata().put(propertyName, propertyValue);
    }

    /**
     * Both readers pass the key straight to the metadata lookup, so keys are matched by their
     * exact string.
     */
    public static String getMetadata(SerializableTask task, String propertyName) {
        return task.getMetadata().get(propertyName);
    }

    public static String getMetadata(TaskSpecification task, String propertyName) {
        return task.getMetadata().get(propertyName);
    }

    /**
     * Checks for the key itself without reading its value.
     */
    public static boolean metadataContainsKey(SerializableTask task, String propertyName) {
        return task.getMetadata().containsKey(propertyName);
    }

}
