/*
 * Holds the JCR property names stored on archived task nodes, which the query builder uses in its
 * comparisons. Fields of an interface are implicitly public, static and final, so the mixed
 * modifiers below make no difference.
 */
package com.torrotro.deployit.task.archive;

public interface NodeNames {
	static final String STATE = "state";
	static final String START_DATE = "startDate";
	static final String COMPLETION_DATE = "completionDate";
	static final String SCHEDULED_DATE = "scheduledDate";
	static final String CURRENT_STEP_NR_BLOCK = "currentStepNrBlock";
	/**
	 * The stored name is ownerUser; the query builder compares executedBy with it.
	 */
	static final String OWNING_USER = "ownerUser";
	static final String FAILURE_COUNT = "failureCount";
	static final String LOG = "log";
	static final String DESCRIPTION = "description";
	static final String APPLICATION = "application";
	static final String VERSION = "version";
	static final String ENVIRONMENT_NAME = "environment";
	static final String ENVIRONMENT_ID = "environment_id";
	static final String DEPLOYMENT_TYPE = "deploymentType";
	static final String TASK_DESCRIPTION = "taskDescription";
	static final String TASK_NAME = "taskName";
	static final String CONTROL_TASK_TARGET_CI = "controlTaskTargetCI";
	static final String BLOCK_DESCRIPTION = "blockDescription";
	static final String BLOCK_TYPE = "blockType";
	static final String BLOCK_STATE = "blockState";
	static final String IS_PARALLEL = "isParallel";
	static final String CLOUD_ENVIRONMENT_ID = "cloudEnvironmentId";
    public static final String CLOUD_ENVIRONMENT_TEMPLATE_ID = "cloudEnvironmentTemplateId";
	public static final String CLOUD_OPERATION = "cloudOperation";
	static final String PARENT_TASK = "parentTask";
    /**
     * The query builder tests this property for existence to tell child tasks from top-level
     * tasks.
     */
    static final String PARENT_TASK_ID = "parentTaskId";
    static final String PACKAGE_DEPENDENCY_NAMES = "packageDependencyNames";
    /**
     * Values have the form name/version, for example app/1.0, as built by the application filter.
     */
    static final String PACKAGE_DEPENDENCY_NAMES_AND_VERSIONS = "packageDependencyNamesAndVersions";
    public static final String DESTROY_CONTROL_TASK_NAME = "destroy";
    public static final String INSTANTIATE_CONTROL_TASK_NAME = "instantiate";

}
