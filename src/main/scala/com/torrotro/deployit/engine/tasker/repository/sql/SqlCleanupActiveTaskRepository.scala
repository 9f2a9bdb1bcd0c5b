/*
 * Deletes one active task from the main database: its metadata rows first, then the task row,
 * using the DELETE_METADATA and DELETE statements from the mixed-in query traits.
 */
package com.torrotro.deployit.engine.tasker.repository.sql

import com.torrotro.deployit.core.sql.SqlDialect
import com.torrotro.deployit.engine.tasker.TaskId
import com.torrotro.deployit.engine.tasker.repository.CleanupActiveTaskRepository
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.transaction.annotation.Transactional

@Transactional("mainTransactionManager")
class SqlCleanupActiveTaskRepository(
  @Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate
)(
  implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect
) extends CleanupActiveTaskRepository with ActiveTaskQueries with ActiveTaskMetadataQueries {

  override def delete(taskId: TaskId): Unit = {
    // The class-level transaction covers both updates, so a failure in the second rolls back the
    // first.
    jdbcTemplate.update(DELETE_METADATA, taskId)
    jdbcTemplate.update(DELETE, taskId)
  }
}
