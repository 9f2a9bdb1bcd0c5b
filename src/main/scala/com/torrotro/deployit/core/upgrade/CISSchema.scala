package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.core.sql.{ ColumnName, TableName }

/**
  * This is for the schema of the table that contains CIs.
  */
object CISSchema {

  /**
   * These strings must match the database's own spelling; only the Scala names can be renamed
   * freely.
   */
  val tableName: TableName = TableName("XLD_CIS")
  val idColumn: ColumnName = ColumnName("ID")
  val ciTypeColumn: ColumnName = ColumnName("ci_type")
  val nameColumn: ColumnName = ColumnName("name")
  val pathColumn: ColumnName = ColumnName("path")
  val securedCiColumn: ColumnName = ColumnName("secured_ci")
}
