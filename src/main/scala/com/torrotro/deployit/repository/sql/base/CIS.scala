/*
 * Holds the XLD_CIS table name and its column names as TableName and ColumnName constants, plus
 * two Integer limits named for ID and name length.
 */
package com.torrotro.deployit.repository.sql.base

import com.torrotro.deployit.core.sql.{ ColumnName, TableName }

object CIS {
  val tableName = TableName("XLD_CIS")

  val ID = ColumnName("ID")

  val ci_type = ColumnName("ci_type")

  val name = ColumnName("name")

  val parent_id = ColumnName("parent_id")

  val secured_ci = ColumnName("secured_ci")

  val token = ColumnName("token")

  val created_at = ColumnName("created_at")

  val created_by = ColumnName("created_by")

  val modified_at = ColumnName("modified_at")

  val modified_by = ColumnName("modified_by")

  val scm_traceability_data_id = ColumnName("scm_traceability_data_id")

  val path = ColumnName("path")
  /**
   * These limits are boxed java.lang.Integer objects rather than Scala Int values.
   */
  val MAXIMUM_ID_LENGTH = new Integer(849)
  val MAXIMUM_NAME_LENGTH = new Integer(255)
}
