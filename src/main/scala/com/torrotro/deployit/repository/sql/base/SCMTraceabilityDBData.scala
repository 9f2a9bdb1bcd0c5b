/*
 * Names the table and columns of source-control traceability records and builds the select,
 * insert, update and delete statements over them by ID. The select and the insert share one field
 * list, so the insert's seven parameters and the select's columns after ID follow the same order:
 * kind, commit, author, date, message, remote, file_name.
 */
package com.torrotro.deployit.repository.sql.base

import com.torrotro.deployit.core.sql.{ColumnName, Queries, TableName}

/** Source-control traceability records that CIs point to through XLD_CIS.scm_traceability_data_id. */
object SCMTraceabilityDBData {
  val tableName = TableName("XLD_SCM_TRACEABILITY_DATA")
  val ID = ColumnName("ID")
  val kind = ColumnName("kind")
  // Prefixed: COMMIT and DATE are reserved words in several databases.
  val commit = ColumnName("scm_commit")
  val author = ColumnName("author")
  val date = ColumnName("scm_date")
  val message = ColumnName("message")
  val remote = ColumnName("remote")
  val file_name = ColumnName("file_name")
}

trait SCMTraceabilityDataQueries extends Queries {

  import SCMTraceabilityDBData._

  /**
   * The insert leaves out ID, and its parameters bind these columns in exactly this order.
   */
  private val fields = sqlb"$kind, $commit, $author, $date, $message, $remote, $file_name"
  val SCM_TRACEABILITY_DATA_SELECT_BY_ID: String = sqlb"select $ID, $fields from $tableName where $ID = ?"
  val SCM_TRACEABILITY_DATA_INSERT: String = sqlb"insert into $tableName ($fields) values (?, ?, ?, ?, ?, ?, ?)"
  val SCM_TRACEABILITY_DATA_UPDATE: String =
    // The update lists the same seven columns in the same order, then takes the row's ID as its
    // eighth parameter.
    sqlb"update $tableName set $kind = ?, $commit = ?, $author = ?, $date = ?, $message = ?, $remote = ?, $file_name = ? where $ID = ?"
  val SCM_TRACEABILITY_DATA_DELETE: String = sqlb"delete from $tableName where $ID = ?"
}
