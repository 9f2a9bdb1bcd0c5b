/*
 * Names the XLD_WORKERS table and its columns as typed values for SQL code to reference.
 */
package com.torrotro.deployit.task.archive.sql

import com.torrotro.deployit.core.sql.{ColumnName, TableName}

object WorkersSchema {

  val tableName = new TableName("XLD_WORKERS")

  /**
   * Field names differ from column names here: worker_id maps to column ID.
   */
  val worker_id = new ColumnName("ID")

  val worker_name = new ColumnName("name")

  val address = new ColumnName("address")

  val configuration_hash = new ColumnName("configuration_hash")

  val public_key = new ColumnName("public_key")

  val deployment_tasks = new ColumnName("deployment_tasks")

  val control_tasks = new ColumnName("control_tasks")

}
