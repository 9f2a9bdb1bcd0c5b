/*
 * Names the live and archived role-permission tables, plus one set of column names for role,
 * permission name and CI.
 */
package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.core.sql.{ ColumnName, TableName }

object PermissionsSchema {

  val tableName = TableName("XL_ROLE_PERMISSIONS")
  val archivedTableName = TableName("XLD_ARCHIVE_ROLE_PERMISSIONS")

  val ROLE_ID = ColumnName("ROLE_ID")
  val PERMISSION_NAME = ColumnName("PERMISSION_NAME")
  val CI_ID = ColumnName("CI_ID")

}
