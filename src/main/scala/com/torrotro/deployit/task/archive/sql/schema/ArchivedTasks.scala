/*
 * Names the tables and columns of the task archive. One table keeps each archived task's details
 * as JSON under its task_id. Two more keep the searchable columns: one for control tasks and one
 * for all other tasks. The columns both search tables have are defined once in ArchivedTasksShared
 * and aliased, so queries built from either object use the same column names.
 */
package com.torrotro.deployit.task.archive.sql.schema

import com.torrotro.deployit.core.sql.{ColumnName, TableName}

/** Columns that the deployment and control task tables both have. */
object ArchivedTasksShared {
  /**
   * Each search table refers to these values, so renaming a column here renames it in both tables.
   */
  val task_id = ColumnName("task_id")
  val owner = ColumnName("owner")
  val status = ColumnName("status")
  val start_date = ColumnName("start_date")
  val end_date = ColumnName("end_date")
}

/** Every archived task as JSON. */
object ArchivedTasks {
  val tableName = TableName("XLD_ARCHIVED_TASKS")
  /**
   * This task_id is declared on its own rather than taken from ArchivedTasksShared, so a change to
   * the shared columns does not reach the JSON table.
   */
  val task_id = ColumnName("task_id")
  val task_details = ColumnName("task_details")
}

/** The searchable fields of archived tasks other than control tasks. */
object ArchivedDeploymentTasks {
  val tableName = TableName("XLD_ARCHIVED_DEPLOYMENT_TASKS")
  /**
   * The explicit ColumnName type keeps this alias the same type as the columns declared in place.
   */
  val task_id: ColumnName = ArchivedTasksShared.task_id
  val main_application = ColumnName("main_application")
  val packages = ColumnName("packages")
  val environment = ColumnName("environment")
  val environment_internal_id = ColumnName("environment_internal_id")
  val task_type = ColumnName("task_type")
  val status: ColumnName = ArchivedTasksShared.status
  val owner: ColumnName = ArchivedTasksShared.owner
  val start_date: ColumnName = ArchivedTasksShared.start_date
  val end_date: ColumnName = ArchivedTasksShared.end_date
  /**
   * Only deployment tasks have duration, failure count and rollback columns; control tasks have
   * name, description and target CI columns instead.
   */
  val duration = ColumnName("duration")
  val failure_count = ColumnName("failure_count")
  val rolled_back = ColumnName("rolled_back")
}

/** The searchable fields of archived control tasks. */
object ArchivedControlTasks {
  val tableName = TableName("XLD_ARCHIVED_CONTROL_TASKS")
  val task_id: ColumnName = ArchivedTasksShared.task_id
  val control_task_name = ColumnName("control_task_name")
  val description = ColumnName("description")
  val target_ci = ColumnName("target_ci")
  val owner: ColumnName = ArchivedTasksShared.owner
  val status: ColumnName = ArchivedTasksShared.status
  val start_date: ColumnName = ArchivedTasksShared.start_date
  val end_date: ColumnName = ArchivedTasksShared.end_date
}
