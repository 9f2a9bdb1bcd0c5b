/*
 * Keeps the global roles and their principals in SQL. readRoleAssignments is the main read path:
 * one left-join query returns a row per role and principal, and the method groups those rows into
 * roles. getRoles and getRolesFor(Authentication) build on it. writeRoleAssignments replaces the
 * whole set: it upserts each given role, rewrites its principals, then deletes every global role
 * it was not given.
 */
package com.torrotro.deployit.security.sql

import java.sql.ResultSet
import java.util
import java.util.UUID

import com.torrotro.deployit.core.sql.Queries
import com.torrotro.deployit.security.sql.RolesSchema.{RolePrincipals, RoleRoles, Roles}
import com.torrotro.deployit.security.{Role, RoleService}
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

/** The global roles (XL_ROLES without a CI) and their principals (XL_ROLE_PRINCIPALS). */
@Component
@Transactional("mainTransactionManager")
class SqlRoleService(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate) extends RoleService with Queries {

  /**
   * The left join keeps a role without principals as one row with a null principal. Only rows with
   * a null CI_ID are global roles.
   */
  private val SELECT = sqlb"select r.${Roles.ID}, r.${Roles.NAME}, p.${RolePrincipals.PRINCIPAL_NAME} from ${Roles.tableName} r " +
    sqlb"left join ${RolePrincipals.tableName} p on r.${Roles.ID} = p.${RolePrincipals.ROLE_ID} where r.${Roles.CI_ID} is null order by r.${Roles.NAME}"

  override def readRoleAssignments(): util.List[Role] =
    // groupBy loses the query's order, so the groups are sorted by name again. Null principals
    // drop out in flatMap, so a role without principals gets an empty list.
    jdbcTemplate.query(SELECT, (rs: ResultSet, _: Int) => (rs.getString(1), rs.getString(2), Option(rs.getString(3)))).asScala.toSeq
      .groupBy(r => (r._1, r._2)).toSeq.sortBy(_._1._2)
      .map { case ((id, name), rows) => new Role(id, name, new util.ArrayList(rows.flatMap(_._3).asJava)) }.asJava

  override def getRoles(): util.List[Role] = readRoleAssignments()

  override def getRolesFor(authentication: Authentication): util.List[Role] = {
    // Collects the user name plus every granted authority. A null authentication gives an empty
    // set and so no roles.
    val principals = Option(authentication).toSeq.flatMap(a => a.getName +: a.getAuthorities.asScala.map(_.getAuthority).toSeq).toSet
    // The roles returned carry no principals.
    readRoleAssignments().asScala.filter(_.getPrincipals.asScala.exists(principals.contains)).map(r => new Role(r.getId, r.getName)).asJava
  }

  override def getRolesFor(username: String): util.List[Role] =
    jdbcTemplate.query(sqlb"select r.${Roles.ID}, r.${Roles.NAME} from ${Roles.tableName} r join ${RolePrincipals.tableName} p on r.${Roles.ID} = p.${RolePrincipals.ROLE_ID} " +
      sqlb"where r.${Roles.CI_ID} is null and p.${RolePrincipals.PRINCIPAL_NAME} = ? order by r.${Roles.NAME}", (rs: ResultSet, _: Int) => new Role(rs.getString(1), rs.getString(2)), username)

  override def writeRoleAssignments(roles: util.List[Role]): Unit = {
    val kept = roles.asScala.map { role =>
      // The UUID is set on the caller's Role object, so the caller sees the new id.
      if (role.getId == null) role.setId(UUID.randomUUID.toString)
      if (jdbcTemplate.update(sqlb"update ${Roles.tableName} set ${Roles.NAME} = ? where ${Roles.ID} = ?", role.getName, role.getId) == 0)
        jdbcTemplate.update(sqlb"insert into ${Roles.tableName} (${Roles.ID}, ${Roles.NAME}) values (?, ?)", role.getId, role.getName)
      // Principals are replaced: all rows are deleted, then each distinct principal is inserted.
      jdbcTemplate.update(sqlb"delete from ${RolePrincipals.tableName} where ${RolePrincipals.ROLE_ID} = ?", role.getId)
      role.getPrincipals.asScala.distinct.foreach(p =>
        jdbcTemplate.update(sqlb"insert into ${RolePrincipals.tableName} (${RolePrincipals.ROLE_ID}, ${RolePrincipals.PRINCIPAL_NAME}) values (?, ?)", role.getId, p))
      role.getId
    }.toSet
    // This read happens after the upserts, so any global role not in kept is stale. Its
    // permissions, principals and memberships on both sides are deleted before the role row
    // itself.
    for (old <- readRoleAssignments().asScala.map(_.getId) if !kept.contains(old)) {
      Seq(PermissionsSchema.tableName -> PermissionsSchema.ROLE_ID, RolePrincipals.tableName -> RolePrincipals.ROLE_ID, RoleRoles.tableName -> RoleRoles.ROLE_ID,
        RoleRoles.tableName -> RoleRoles.MEMBER_ROLE_ID, Roles.tableName -> Roles.ID)
        .foreach { case (table, column) => jdbcTemplate.update(sqlb"delete from $table where $column = ?", old) }
    }
  }
}
