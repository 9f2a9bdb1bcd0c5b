/*
 * Holds the table name and column names that address the CI properties table in SQL, as typed
 * TableName and ColumnName values rather than raw strings.
 */
package com.torrotro.deployit.repository.sql.base

import com.torrotro.deployit.core.sql.{ColumnName, TableName}

//noinspection ScalaUnusedSymbol,TypeAnnotation
object CI_PROPERTIES {
  val tableName = TableName("XLD_CI_PROPERTIES")
  val ID = ColumnName("ID")
  val ci_id = ColumnName("ci_id")
  val name = ColumnName("name")
  val key = ColumnName("key")
  val idx = ColumnName("idx")
  val boolean_value = ColumnName("boolean_value")
  val integer_value = ColumnName("integer_value")
  val string_value = ColumnName("string_value")
  val date_value = ColumnName("date_value")
  val ci_ref_value = ColumnName("ci_ref_value")
}
