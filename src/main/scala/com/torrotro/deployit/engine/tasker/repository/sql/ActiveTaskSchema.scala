/*
 * Gives the SQL table name and four column names for active tasks as TableName and ColumnName
 * values, not bare strings.
 */
package com.torrotro.deployit.engine.tasker.repository.sql

import com.torrotro.deployit.core.sql._

object ActiveTaskSchema {
  val tableName = TableName("XLD_ACTIVE_TASKS")

  val task_id = ColumnName("task_id")
  val description = ColumnName("description")
  val task_owner = ColumnName("task_owner")
  val worker_id = ColumnName("worker_id")
}
