package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.core.sql.{ ColumnName, TableName }

/**
  * Columns of archived control tasks that reference the target CI.
  */
object ArchivedControlTasks {
  val archivedControlTasksTable: TableName = TableName("XLD_ARCHIVED_CONTROL_TASKS")
  /**
   * Follows the same reference, internal id and secured CI column pattern as archived deployment
   * tasks.
   */
  val targetCi: ColumnName = ColumnName("target_ci")
  val targetInternalId: ColumnName = ColumnName("target_internal_id")
  val targetSecuredCi: ColumnName = ColumnName("target_secured_ci")
}
