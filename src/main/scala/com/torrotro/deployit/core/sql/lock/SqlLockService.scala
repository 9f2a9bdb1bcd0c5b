/*
 * Coordinates work through named rows in a lock table, inside transactions of the main transaction
 * manager. executeWithLock polls for the named row with the dialect's select builder, pausing
 * between attempts, and runs the caller's block only once a row is found; insertLock and
 * deleteLock add and remove rows by name.
 */
package com.torrotro.deployit.core.sql.lock

import java.sql.Connection

import com.torrotro.deployit.core.sql.{ SqlCondition, SqlDialect }
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.core.ConnectionCallback
import org.springframework.transaction.annotation.Transactional

import scala.collection.convert.ImplicitConversions.`list asScalaBuffer`

trait SqlLockService extends LockTableQueries {
  val jdbcTemplate: JdbcTemplate

  implicit val sqlDialect: SqlDialect

  /**
   * Acquires a database lock on the main transaction manager and executes executeInLock thereafter.
   * Retries up to retryCount times, waiting retryDelayMillis between attempts.
   */
  @Transactional(value = "mainTransactionManager")
  def executeWithLock(lockName: String, retryCount: Int = 3, retryDelayMillis: Int = 100)(executeInLock: => Unit) {
    jdbcTemplate.execute(
      new ConnectionCallback[Unit] {
        def doInConnection(con: Connection) {
          var lock: Option[String] = None
          var count = 0
          do {
            if (count > 0) {
              // Only retries sleep, so the defaults allow at most three 100 ms pauses.
              Thread.sleep(retryDelayMillis)
            }
            // Keeps only the first matching row's name; an empty result leaves lock as None, which
            // keeps the loop going.
            lock = jdbcTemplate.query(sqlDialect.lockSelectBuilder().where(SqlCondition.equals(LockTableSchema.lockColumnName, lockName)).query(),
              (rs, _) => {
                rs.getString(LockTableSchema.lockColumnName.name)
              },
              lockName
            ).headOption
            jdbcTemplate.update(UPDATE_LOCK, lockName, lockName)
            // The loop runs at most retryCount + 1 times, so the defaults allow four selects.
            count += 1
          } while (lock.isEmpty && retryCount >= count)

          // Throws when no row was found, so executeInLock never runs without one.
          lock.getOrElse(throw new IllegalStateException(s"Could not obtain lock '${lockName}' after $retryCount retries"))

          executeInLock
        }
      }
    )
  }

  @Transactional(value = "mainTransactionManager")
  def insertLock(lockName: String): Unit = jdbcTemplate.update(INSERT_LOCK, lockName)

  @Transactional(value = "mainTransactionManager")
  def deleteLock(lockName: String): Unit = jdbcTemplate.update(DELETE_LOCK, lockName)
}
