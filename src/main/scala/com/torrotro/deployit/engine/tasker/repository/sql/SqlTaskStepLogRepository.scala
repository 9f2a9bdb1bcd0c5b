/*
 * Stores task step log lines as rows of the task step log table and reads them back as one text
 * block per step path. Writes go in one row at a time through create, or as a batch through
 * batchCreate. Reads run one of the ordered selects and feed the rows to the extractor from
 * mapToList, which joins each path's lines. The statements come from TaskStepLogQueries, built
 * against the schema passed implicitly as schemaInfo.
 */
package com.torrotro.deployit.engine.tasker.repository.sql

import java.sql.ResultSet

import scala.collection.mutable

import com.torrotro.deployit.core.events.TaskStepLogEvent
import com.torrotro.deployit.core.sql.batch.{BatchCommand, BatchExecutorRepository}
import com.torrotro.deployit.core.sql.{Queries, SchemaInfo}
import com.torrotro.deployit.engine.api.dto.TaskStepLog
import com.torrotro.deployit.engine.tasker.TaskId
import com.torrotro.deployit.engine.tasker.repository.TaskStepLogRepository
import com.torrotro.deployit.sql.base.schema.TaskStepLogSchema

import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.{JdbcTemplate, ResultSetExtractor}
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Isolation.SERIALIZABLE
import org.springframework.transaction.annotation.Transactional

@Component
class SqlTaskStepLogRepository(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate,
                               @Autowired @Qualifier("mainBatchExecutorRepository") val batchExecutorRepository: BatchExecutorRepository)
                              (implicit @Autowired @Qualifier("mainSchema") val schemaInfo: SchemaInfo)
  extends TaskStepLogRepository with TaskStepLogQueries with Logging {

  @Transactional(value = "mainTransactionManager", readOnly = true)
  override def findOne(taskId: TaskId, stepPath: String): Option[TaskStepLog] = {
    // The select is filtered to one step path, so the extractor yields at most one merged entry,
    // and headOption turns an empty result into None.
    jdbcTemplate.query(SELECT_TASK_STEP_LOG_BY_PATH, mapToList(taskId), taskId, stepPath).headOption
  }

  @Transactional("mainTransactionManager")
  override def delete(taskId: TaskId): Unit = jdbcTemplate.update(DELETE_TASK_STEP_LOG, taskId)

  /**
   * Single inserts run at SERIALIZABLE isolation, while batchCreate uses the transaction manager's
   * default isolation.
   */
  @Transactional(value = "mainTransactionManager", isolation = SERIALIZABLE)
  override def create(taskStepLog: TaskStepLogEvent, updateTime: Long): Unit = {
    jdbcTemplate.update(INSERT_TASK_STEP_LOG, taskStepLog.taskId,
      taskStepLog.stepPath,
      taskStepLog.log,
      taskStepLog.lineNumber,
      taskStepLog.logLevel,
      taskStepLog.attempt,
      updateTime)
  }

  @Transactional(value = "mainTransactionManager", readOnly = true)
  override def findAll(taskId: TaskId): List[TaskStepLog] = {
    jdbcTemplate.query(SELECT_TASK_STEP_LOG, mapToList(taskId), taskId)
  }

  @Transactional(value = "mainTransactionManager")
  override def batchCreate(taskStepLogs: Seq[TaskStepLogEvent], updateTime: Long): Unit = {
    // Builds one insert command per event, all sharing updateTime; the Int and Long fields are
    // boxed into java.lang objects for the command arguments. An empty sequence gives an empty
    // command list.
    val commands = taskStepLogs.map(taskStepLog =>
      BatchCommand(INSERT_TASK_STEP_LOG, taskStepLog.taskId, taskStepLog.stepPath, taskStepLog.log,
        Int.box(taskStepLog.lineNumber), taskStepLog.logLevel, Int.box(taskStepLog.attempt), Long.box(updateTime)))

    batchExecutorRepository.execute(commands)
  }

  /**
   * Rows must arrive sorted by attempt and line number within each step path, since lines are
   * appended in row order.
   */
  private def mapToList(taskId: TaskId) = new ResultSetExtractor[List[TaskStepLog]] {
    override def extractData(rs: ResultSet): List[TaskStepLog] = {
      var taskStepLogList = List[TaskStepLog]()
      val logMap: mutable.Map[String, String] = mutable.Map()

      while (rs.next()) {
        val stepPathKey = rs.getString(TaskStepLogSchema.stepPath.name)
        // Only one trailing newline is removed, and lines are rejoined with a single newline, so
        // rows "a\n" and "b" for one path become "a\nb".
        val stepPathLog = rs.getString(TaskStepLogSchema.log.name).stripSuffix("\n") // Remove trailing new line return character from string
        if (logMap.contains(stepPathKey)) {
          val logs = logMap(stepPathKey)
          logMap.put(stepPathKey, logs + "\n" + stepPathLog)
        } else {
          logMap.put(stepPathKey, stepPathLog)
        }
      }

      // Entries are prepended while walking the map, so the list follows the map's iteration order
      // reversed, not the query's step-path order. No rows give an empty list.
      logMap.foreach {
        case (k, v) => {
          val taskStepLog = new TaskStepLog(taskId, k, v)
          taskStepLogList +:= taskStepLog
        }
      }
      taskStepLogList
    }
  }
}

/**
 * The statements are lazy, so each one is built by the sqlb interpolator on first use.
 */
trait TaskStepLogQueries extends Queries {

  lazy val INSERT_TASK_STEP_LOG = sqlb"insert into ${TaskStepLogSchema.tableName} (${TaskStepLogSchema.taskId}, ${TaskStepLogSchema.stepPath}, ${TaskStepLogSchema.log}, ${TaskStepLogSchema.lineNumber}, ${TaskStepLogSchema.logLevel}, ${TaskStepLogSchema.attempt},${TaskStepLogSchema.updateTime}) values (?,?,?,?,?,?,?)"

  lazy val SELECT_TASK_STEP_LOG_BY_PATH = sqlb"select ${TaskStepLogSchema.taskId}, ${TaskStepLogSchema.stepPath}, ${TaskStepLogSchema.log} from ${TaskStepLogSchema.tableName} where ${TaskStepLogSchema.taskId} = ? and ${TaskStepLogSchema.stepPath} = ? order by ${TaskStepLogSchema.attempt}, ${TaskStepLogSchema.lineNumber}"

  lazy val DELETE_TASK_STEP_LOG = sqlb"delete from ${TaskStepLogSchema.tableName} where ${TaskStepLogSchema.taskId} = ?"

  /**
   * Ordering by step path, then attempt, then line number hands the extractor each path's lines in
   * the order they are joined.
   */
  lazy val SELECT_TASK_STEP_LOG = sqlb"select ${TaskStepLogSchema.taskId}, ${TaskStepLogSchema.stepPath}, ${TaskStepLogSchema.log}, ${TaskStepLogSchema.lineNumber}, ${TaskStepLogSchema.attempt} from ${TaskStepLogSchema.tableName} where ${TaskStepLogSchema.taskId} = ? order by ${TaskStepLogSchema.stepPath}, ${TaskStepLogSchema.attempt}, ${TaskStepLogSchema.lineNumber}"
}
