/*
 * Spring JDBC helpers. toMap turns the current ResultSet row into a column-name map, and
 * MapRowMapper applies it to each row. transactional runs a block in one transaction, committing
 * on normal completion and rolling back when the block throws.
 */
package com.torrotro.deployit.core.sql

import _root_.java.sql.ResultSet

import com.torrotro.deployit.core.sql._
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.support.JdbcUtils
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.DefaultTransactionDefinition

package object spring {

  type MapRowMapperType = RowMapper[java.util.Map[String, Object]]

  def toMap(rs: ResultSet):java.util.Map[String, Object] = {
    val metaData = rs.getMetaData
    val columnCount = metaData.getColumnCount
    // Keys compare case-insensitively, so "NAME" and "name" find the same entry; if two column
    // labels differ only in case, the later column overwrites the earlier one.
    val result = new java.util.TreeMap[String, Object](String.CASE_INSENSITIVE_ORDER)
    for (i <- 1 to columnCount) {
      val key = JdbcUtils.lookupColumnName(metaData, i)
      // TIMESTAMP columns are read with the UTC calendar and converted to DateTime; a SQL NULL
      // stays null through the Option.
      val obj = if(metaData.getColumnType(i) == java.sql.Types.TIMESTAMP) {
        Option(rs.getTimestamp(i, UTC_CALENDAR)).map(toDateTime).orNull
      } else JdbcUtils.getResultSetValue(rs, i)

      result.put(key, obj)
    }
    result
  }
  /**
    * Convert ResultSet to Map by looking up the column from the result set metadata
    */
  object MapRowMapper extends MapRowMapperType {
    override def mapRow(rs: ResultSet, rowNum: Int): java.util.Map[String, Object] = toMap(rs)
  }

  /**
    * A nice transactional block, it commits if no exceptions,
    * rollback on exceptions.
    */
  def transactional[T](manager: PlatformTransactionManager, readOnly: Boolean = false)(block: => T): T = {
    val transactionDefinition = new DefaultTransactionDefinition()
    transactionDefinition.setReadOnly(readOnly)

    val transactionStatus = manager.getTransaction(transactionDefinition)

    try {
      block
    } catch {
      case t: Throwable =>
        // Marking the status rollback-only before rethrowing makes the finally block roll back
        // instead of commit.
        transactionStatus.setRollbackOnly()
        throw t
    } finally {
      // Rolls back when the status is rollback-only and commits otherwise.
      if (transactionStatus.isRollbackOnly) {
        manager.rollback(transactionStatus)
      } else {
        manager.commit(transactionStatus)
      }
    }
  }

}
