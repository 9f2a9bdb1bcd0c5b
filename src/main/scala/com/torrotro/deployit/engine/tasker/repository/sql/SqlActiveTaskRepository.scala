/*
 * Stores active tasks both in an in-process map, which task reads, and in the main database as one
 * task row plus one row per metadata entry. delete drops the map entry and then runs the inherited
 * delete.
 */
package com.torrotro.deployit.engine.tasker.repository.sql

import com.torrotro.deployit.core.sql.{Queries, SqlDialect}
import com.torrotro.deployit.engine.tasker.Task
import com.torrotro.deployit.engine.tasker.repository.ActiveTaskRepository
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

trait ActiveTaskInsertQueries extends Queries {
  val INSERT_TASK: String = {
    import ActiveTaskSchema._
    sqlb"insert into $tableName ($task_id, $description, $task_owner) values (?, ?, ?)"
  }
  val INSERT_METADATA: String = {
    import ActiveTaskMetadataSchema._
    sqlb"insert into $tableName ($task_id, $metadata_key, $metadata_value) values (?, ?, ?)"
  }
}

@Component
@Transactional("mainTransactionManager")
class SqlActiveTaskRepository(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate)
                             (implicit @Autowired @Qualifier("mainSqlDialect") sqlDialect: SqlDialect)
  extends SqlCleanupActiveTaskRepository(jdbcTemplate) with ActiveTaskRepository with ActiveTaskInsertQueries {

  /**
   * task sees only tasks created by this process.
   */
  private val live = new java.util.concurrent.ConcurrentHashMap[String, Task]

  override def task(taskId: String): Option[Task] = Option(live.get(taskId))

  /**
   * The map entry goes first, then the inherited delete.
   */
  override def delete(taskId: String): Unit = {
    live.remove(taskId)
    super.delete(taskId)
  }

  override def create(task: Task): Unit = {
    live.put(task.getId, task)
    // The owner written is null when the specification had no authentication.
    jdbcTemplate.update(INSERT_TASK, task.getId, task.getDescription, task.getOwner)
    // One insert per metadata entry, so a rollback task's ROLLBACK_TASK and TASK_TYPE entries are
    // stored too.
    task.getMetadata.asScala.foreach { case (k, v) => jdbcTemplate.update(INSERT_METADATA, task.getId, k, v) }
  }
}
