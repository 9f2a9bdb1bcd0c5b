package com.torrotro.deployit.security

import com.torrotro.deployit.core.upgrade

/** The role and permission tables, as the upgrade package names them. */
package object sql {
  val PermissionsSchema: upgrade.PermissionsSchema.type = upgrade.PermissionsSchema
  val RolesSchema: upgrade.RolesSchema.type = upgrade.RolesSchema
}
