/*
 * Stores, lists and removes per-task locks on configuration items as rows of one table that pairs
 * a CI's internal id with a task id. The repository binds ids into the SQL strings of the query
 * trait and runs them through Spring's JDBC template. Locking a set tries each CI in turn, first
 * looking up an existing row and then inserting one. Unlocking deletes rows that match both the CI
 * and the task. Listing joins the lock rows to the CI table so that it returns CI paths rather
 * than ids.
 */
package com.torrotro.deployit.repository.sql

import java.sql.ResultSet
import java.util

import com.torrotro.deployit.core.sql.{ColumnName, Queries, SchemaInfo, TableName}
import com.torrotro.deployit.core.sql.spring.MapRowMapper
import com.torrotro.deployit.engine.tasker.TaskId
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.sql.base.schema.CIS

import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.dao.DuplicateKeyException
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

/**
 * Each call through the Spring bean runs in a transaction of the named manager.
 */
@Component
@Transactional("mainTransactionManager")
class CiLockRepositoryImpl(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                          (implicit @Autowired @Qualifier("mainSchema") val schemaInfo: SchemaInfo)
  extends CiLockRepository with CiLockQueries with Logging {

  override def listLocksByTaskId(taskId: TaskId): List[String] = {
    // The task id is the one bound parameter, and each row yields the CI path from the join.
    jdbcTemplate.query(LIST_LOCKS_BY_TASK_ID, (rs: ResultSet, _: Int) => rs.getString(1), taskId).asScala.toList
  }

  override def listAllLocks(): List[String] = {
    jdbcTemplate.query(LIST_ALL_LOCKS, (rs: ResultSet, _: Int) => rs.getString(1)).asScala.toList
  }

  override def clearLocksByTaskId(taskId: String): Unit = {
    jdbcTemplate.update(CLEAR_LOCKS_WITH_TASK_ID, taskId)
  }

  override def clearAllLocks(): Unit = {
    jdbcTemplate.update(CLEAR_ALL_LOCKS)
  }

  // True when no lock row is found for the CI
  def hasLock(ci: ConfigurationItem): Boolean = {
    // Only whether any row comes back matters here, not the mapped row contents.
    jdbcTemplate.query(FIND_LOCK, MapRowMapper, ci.get$internalId).toArray().isEmpty
  }

  private def lock(ci: ConfigurationItem, taskId: TaskId): Boolean = {
    if(!hasLock(ci)) {
      logger.info(ci.getName + " already has a lock")
      false
    } else {
      // CI_ID is the table's key, so a lock inserted meanwhile by another task fails the insert.
      val res = try jdbcTemplate.update(LOCK, ci.get$internalId, taskId) catch { case _: DuplicateKeyException => 0 }
      logger.info("Locking " + ci.getName + " on " + new java.util.Date())
      // An insert that affects no rows, or that the key refuses, is reported as a failed lock, as
      // when a row already exists.
      if(res == 0) {
        logger.info(ci.getName + " already has a lock")
      }
      res > 0
    }
  }

  override def lock(cis: util.Set[ConfigurationItem], taskId: TaskId): Boolean = {
    // forall stops at the first CI that cannot be locked, and the CIs locked before it stay
    // locked. An empty set returns true.
    cis.asScala.forall(ci => lock(ci, taskId))
  }

  override def unlock(cis: util.Set[ConfigurationItem], taskId: TaskId): Unit = {
    // Because the delete matches both the CI id and the task id, a lock that another task holds on
    // the same CI stays in place.
    cis.asScala.foreach(ci => jdbcTemplate.update(UNLOCK, ci.get$internalId, taskId))
  }
}

object CiLockSchema {

  val tableName = TableName("XLD_CI_LOCK")

  val ci_id = ColumnName("CI_ID")

  val task_id = ColumnName("task_id")

}

trait CiLockQueries extends Queries {

  import CiLockSchema._
  import CIS.{tableName => CIS_TABLE}

  /**
   * The inner join drops any lock row whose CI id has no matching row in the CI table.
   */
  val LIST_LOCKS_BY_TASK_ID: String = sqlb"select c.${CIS.path} from $tableName t inner join $CIS_TABLE c on t.$ci_id = c.${CIS.ID} where $task_id = ?"
  val LIST_ALL_LOCKS: String = sqlb"select c.${CIS.path} from $tableName t inner join $CIS_TABLE c on t.$ci_id = c.${CIS.ID}"

  val CLEAR_LOCKS_WITH_TASK_ID: String = sqlb"delete from $tableName where $task_id = ?"
  val CLEAR_ALL_LOCKS: String = sqlb"delete from $tableName"
  /**
   * The parameters are bound in the order CI id, then task id, which the calls in lock and unlock
   * follow.
   */
  val LOCK: String = sqlb"insert into $tableName ($ci_id, $task_id) values (?, ?)"
  val FIND_LOCK: String = sqlb"select $ci_id from $tableName where $ci_id = ?"
  val UNLOCK: String = sqlb"delete from $tableName where $ci_id = ? and $task_id = ?"

}

trait CiLockRepository {
  def listAllLocks(): List[String]

  def listLocksByTaskId(taskId: TaskId): List[String]

  def clearLocksByTaskId(taskId: TaskId): Unit

  def clearAllLocks(): Unit

  def lock(cis: util.Set[ConfigurationItem], taskId: TaskId): Boolean

  def unlock(cis: util.Set[ConfigurationItem], taskId: TaskId): Unit
}
