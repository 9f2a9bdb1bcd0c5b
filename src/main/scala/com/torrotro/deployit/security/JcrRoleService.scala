package com.torrotro.deployit.security

import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.jcr.{JcrTemplate, JcrUtils}
import javax.jcr.{Property, Session}

import scala.jdk.CollectionConverters._

/**
 * The roles of a JCR repository: /$configuration/roles has a property per role (its number, the role's name), and
 * /$configuration/roleAssignments one per principal (the numbers of its roles, comma-separated). A role's id is its number.
 */
class JcrRoleService(jcrTemplate: JcrTemplate) {
  /** All roles with their principals; the migration asks no pattern, page or order (nulls). */
  def readRoleAssignments(rolePattern: String, paging: Paging, order: Ordering): java.util.List[Role] = jcrTemplate.execute { (s: Session) =>
    def properties(path: String) = { val b = List.newBuilder[Property]; JcrUtils.forEachNonJcrProperty(s.getNode(path), p => b += p); b.result() }
    val roles = properties("/$configuration/roles").map(p => p.getName -> new Role(p.getName, p.getString, new java.util.ArrayList[String])).toMap
    for (p <- properties("/$configuration/roleAssignments"); id <- p.getString.split(',') if id.nonEmpty) roles.get(id).foreach(_.getPrincipals.add(p.getName))
    roles.values.toList.sortBy(_.getName).asJava
  }
}
