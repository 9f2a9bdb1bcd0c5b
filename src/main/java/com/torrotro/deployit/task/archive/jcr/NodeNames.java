/*
 * Property and node-name constants for stored task records, grouped by concern. The query builder
 * compares STATE, START_DATE, OWNING_USER, FAILURE_COUNT, MIGRATION_STATUS, APPLICATION, VERSION,
 * DEPLOYMENT_TYPE and PARENT_TASK_ID against task node properties.
 */
package com.torrotro.deployit.task.archive.jcr;

public interface NodeNames {
    String STATE = "state";
    String START_DATE = "startDate";
    String COMPLETION_DATE = "completionDate";
    String SCHEDULED_DATE = "scheduledDate";
    String CURRENT_STEP_NR_BLOCK = "currentStepNrBlock";
    /**
     * The constant's name and its stored value differ; queries use the value ownerUser.
     */
    String OWNING_USER = "ownerUser";
    String FAILURE_COUNT = "failureCount";

    /**
     * Holds MigrationStatus enum names, which the query builder matches as strings.
     */
    String MIGRATION_STATUS = "migrationStatus";
    String LOG = "log";

    String DESCRIPTION = "description";
    String APPLICATION = "application";
    String VERSION = "version";
    String ENVIRONMENT_NAME = "environment";
    String ENVIRONMENT_ID = "environment_id";
    String DEPLOYMENT_TYPE = "deploymentType";

    String TASK_DESCRIPTION = "taskDescription";
    String TASK_NAME = "taskName";
    String CONTROL_TASK_TARGET_CI = "controlTaskTargetCI";
    String BLOCK_DESCRIPTION = "blockDescription";
    String BLOCK_TYPE = "blockType";
    String BLOCK_STATE = "blockState";
    String IS_PARALLEL = "isParallel";

    String CLOUD_ENVIRONMENT_ID = "cloudEnvironmentId";
    String CLOUD_ENVIRONMENT_TEMPLATE_ID = "cloudEnvironmentTemplateId";
    String CLOUD_OPERATION = "cloudOperation";

    String PARENT_TASK = "parentTask";
    /**
     * Its presence marks a task as a child in searches, and top-level searches exclude tasks that
     * have it.
     */
    String PARENT_TASK_ID = "parentTaskId";

    String PACKAGE_DEPENDENCY_NAMES = "packageDependencyNames";

    String PACKAGE_DEPENDENCY_NAMES_AND_VERSIONS = "packageDependencyNamesAndVersions";

    String DESTROY_CONTROL_TASK_NAME = "destroy";
    String INSTANTIATE_CONTROL_TASK_NAME = "instantiate";
}
