package com.torrotro.deployit.security

import com.torrotro.deployit.jcr.{JcrTemplate, JcrUtils}
import com.torrotro.deployit.security.permission.Permission
import javax.jcr.Session

import scala.jdk.CollectionConverters._

/** The permissions of a JCR repository: the property securityPermissions of a node holds "permission=roleNumber,roleNumber" values. */
class JcrPermissionEditor(jcrTemplate: JcrTemplate, roleService: JcrRoleService) {
  /**
   * The roles and their permissions on the node at `path` ("global": /$configuration/security), in sets the caller may change.
   * Permissions this server doesn't define, and roles that no longer exist, are left out.
   */
  def readPermissions(path: String): java.util.Map[Role, java.util.Set[Permission]] = {
    val roles = roleService.readRoleAssignments(null, null, null).asScala.map(r => r.getId -> r).toMap
    val result = new java.util.HashMap[Role, java.util.Set[Permission]]
    jcrTemplate.execute { (s: Session) =>
      val node = s.getNode(if (path == "global") "/$configuration/security" else path)
      if (node.hasProperty("securityPermissions")) for {
        (name, ids) <- JcrUtils.readMap(node.getProperty("securityPermissions")).asScala
        permission <- Option(Permission.find(name))
        role <- ids.split(',').flatMap(roles.get)
      } result.computeIfAbsent(role, _ => new java.util.HashSet[Permission]).add(permission)
    }
    result
  }
}
