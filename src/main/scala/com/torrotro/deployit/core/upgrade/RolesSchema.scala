/*
 * Groups the table and column names for roles, role-to-role membership and role principals; each
 * group pairs a live table with an archived one and gives one set of column names.
 */
package com.torrotro.deployit.core.upgrade

import com.torrotro.deployit.core.sql.{ ColumnName, TableName }

/**
  * This is for the Roles schema.
  */
object RolesSchema {

  object Roles {
    val tableName = TableName("XL_ROLES")
    val archivedTableName = TableName("XLD_ARCHIVE_ROLES")

    val ID = ColumnName("ID")
    val NAME = ColumnName("NAME")
    val CI_ID = ColumnName("CI_ID")
  }

  object RoleRoles {
    val tableName = TableName("XL_ROLE_ROLES")
    val archivedTableName = TableName("XLD_ARCHIVE_ROLE_ROLES")

    val ROLE_ID = ColumnName("ROLE_ID")
    val MEMBER_ROLE_ID = ColumnName("MEMBER_ROLE_ID")
  }

  /**
   * Rows pair a ROLE_ID with a PRINCIPAL_NAME, so principals are held by name.
   */
  object RolePrincipals {
    val tableName = TableName("XL_ROLE_PRINCIPALS")
    val archivedTableName = TableName("XLD_ARCHIVE_ROLE_PRINCIPALS")

    val ROLE_ID = ColumnName("ROLE_ID")
    val PRINCIPAL_NAME = ColumnName("PRINCIPAL_NAME")
  }
}
