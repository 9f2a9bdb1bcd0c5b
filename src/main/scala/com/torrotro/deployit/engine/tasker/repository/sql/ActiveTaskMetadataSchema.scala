/*
 * Gives the SQL table name and three column names for active-task metadata as TableName and
 * ColumnName values.
 */
package com.torrotro.deployit.engine.tasker.repository.sql

import com.torrotro.deployit.core.sql._

object ActiveTaskMetadataSchema {
  val tableName = TableName("XLD_ACTIVE_TASKS_METADATA")

  val task_id = ColumnName("task_id")
  val metadata_key = ColumnName("metadata_key")
  val metadata_value = ColumnName("metadata_value")
}
