package com.torrotro.deployit.sql.base.schema

import com.torrotro.deployit.core.sql.{ColumnName, TableName}

/** The log lines of task steps: one row per line, per attempt of a step. */
object TaskStepLogSchema {
  val tableName = TableName("XLD_TASK_STEP_LOGS")
  val taskId = ColumnName("task_id")
  val stepPath = ColumnName("step_path")
  val log = ColumnName("log")
  val lineNumber = ColumnName("line_number")
  val logLevel = ColumnName("log_level")
  val attempt = ColumnName("attempt")
  val updateTime = ColumnName("update_time")
}
