/*
 * SQL deleting an active task's row and its metadata rows by task id, built with sqlb from the
 * schema objects' names.
 */
package com.torrotro.deployit.engine.tasker.repository.sql

import com.torrotro.deployit.core.sql.Queries

trait ActiveTaskQueries extends Queries {
  import ActiveTaskSchema._

  val DELETE: String = sqlb"delete from $tableName where $task_id = ?"
}

trait ActiveTaskMetadataQueries extends Queries {
  import ActiveTaskMetadataSchema._

  val DELETE_METADATA: String = sqlb"delete from $tableName where $task_id = ?"
}
