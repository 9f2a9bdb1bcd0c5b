package com.torrotro.deployit.security.sql

import com.torrotro.deployit.core.sql.{SelectBuilder, SqlCondition, SqlDialect}
import com.torrotro.deployit.security.sql.PermissionsSchema.ROLE_ID
import com.torrotro.deployit.security.sql.RolesSchema.{RolePrincipals, RoleRoles, Roles}
import org.springframework.security.core.{Authentication, GrantedAuthority}

import scala.jdk.CollectionConverters._

object SqlPermissionConditions {
  /**
   * The permission belongs to a role of the CI (`ciCondition` on XL_ROLES) that is assigned to the user's name or
   * groups, or that has one of the given roles as member.
   */
  def roleByCIPrincipalAndParent(ciCondition: SqlCondition, roleIds: Seq[String], auth: Authentication)(implicit sqlDialect: SqlDialect): SqlCondition = {
    val principals = Option(auth).toSeq.flatMap(a => a.getName +: a.getAuthorities.asScala.map(_.getAuthority).toSeq)
    val byPrincipal = new SelectBuilder(RolePrincipals.tableName).select(RolePrincipals.ROLE_ID).where(SqlCondition.in(RolePrincipals.PRINCIPAL_NAME, principals :+ ""))
    val byMember = new SelectBuilder(RoleRoles.tableName).select(RoleRoles.ROLE_ID).where(SqlCondition.in(RoleRoles.MEMBER_ROLE_ID, roleIds :+ ""))
    SqlCondition.subselect(ROLE_ID, new SelectBuilder(Roles.tableName).select(Roles.ID).where(ciCondition)
      .where(SqlCondition.or(SqlCondition.subselect(Roles.ID, byPrincipal), SqlCondition.subselect(Roles.ID, byMember))))
  }
}
