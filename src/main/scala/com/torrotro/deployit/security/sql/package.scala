package com.torrotro.deployit.security

import com.torrotro.deployit.core.upgrade

/** The role and permission tables, as the upgrade package names them. */
package object sql {
  val PermissionsSchema: upgrade.PermissionsSchema.type = upgrade.PermissionsSchema
  val RolesSchema: upgrade.RolesSchema.type = upgrade.RolesSchema

  /** A Java map the caller may change. */
  def asMutableJavaMap[K, V](map: collection.Map[K, V]): java.util.Map[K, V] = {
    val result = new java.util.HashMap[K, V]()
    map.foreach { case (k, v) => result.put(k, v) }
    result
  }
}
