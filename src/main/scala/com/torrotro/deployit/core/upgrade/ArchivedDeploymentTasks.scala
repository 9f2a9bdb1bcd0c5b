/*
 * Names the table and columns that upgrade code uses for archived deployment tasks; environment
 * and application references each come as a bare column plus an internal_id and a secured_ci
 * column.
 */
package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.core.sql.{ ColumnName, TableName }

/**
  * Columns of archived deployment tasks that reference environments and applications.
  */
object ArchivedDeploymentTasks {
  val archiveTasksTable: TableName = TableName("XLD_ARCHIVED_DEPLOYMENT_TASKS")
  val environment = ColumnName("environment")
  val environmentInternalId = ColumnName("environment_internal_id")
  val environmentSecuredCi = ColumnName("environment_secured_ci")

  /**
   * Application columns live in their own archive table, apart from the tasks table.
   */
  object Applications {
    val archiveApplicationTable = TableName("XLD_ARCHIVED_DT_APPLICATIONS")
    val application = ColumnName("application")
    val applicationInternalId = ColumnName("application_internal_id")
    val applicationSecuredCi = ColumnName("application_secured_ci")
  }
}
