/*
 * Builds SQL strings with sqlb from the schema names for the role-permission table. They cover
 * reading a CI's permissions with their roles, granting and revoking one permission, and dropping
 * all permissions of a CI.
 */
package com.torrotro.deployit.security.sql

import com.torrotro.deployit.core.sql.Queries
import com.torrotro.deployit.security.sql.PermissionsSchema._
import com.torrotro.deployit.security.sql.RolesSchema.Roles

trait PermissionsQueries extends Queries {
  /** Roles with their permissions, as roleId, roleName, permissionName; the caller adds the conditions. */
  val SELECT_FRAGMENT: String = sqlb"select role.${Roles.ID} as roleId, role.${Roles.NAME} as roleName, permission.$PERMISSION_NAME as permissionName " +
    sqlb"from ${Roles.tableName} role join $tableName permission on role.${Roles.ID} = permission.$ROLE_ID"
  /**
   * Takes one bound parameter, the CI id.
   */
  val SELECT: String = SELECT_FRAGMENT + sqlb" where permission.$CI_ID = ?"
  /**
   * Parameters are role id, permission name and CI id, and DELETE takes them in the same order.
   */
  val INSERT: String = sqlb"insert into $tableName ($ROLE_ID, $PERMISSION_NAME, $CI_ID) values (?, ?, ?)"
  val DELETE: String = sqlb"delete from $tableName where $ROLE_ID = ? and $PERMISSION_NAME = ? and $CI_ID = ?"
  val DELETE_CI: String = sqlb"delete from $tableName where $CI_ID = ?"
}
