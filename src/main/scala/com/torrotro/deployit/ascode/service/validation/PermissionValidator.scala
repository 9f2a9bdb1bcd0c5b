package com.torrotro.deployit.ascode.service.validation

import com.torrotro.deployit.security.PermissionDeniedException
import com.torrotro.deployit.security.permission.Permission
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/** Refuses a definition when the logged-in user lacks the permission on any of the CIs. */
@Component
class PermissionValidator {
  def checkPermissions(permission: Permission, ciIds: List[String]): Unit = {
    val denied = ciIds.filterNot(permission.getPermissionHandler.hasPermission(_))
    if (denied.nonEmpty) throw PermissionDeniedException.forPermission(permission, denied.asJava)
  }
}
