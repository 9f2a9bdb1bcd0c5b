/*
 * Stores and queries which roles hold which permissions on configuration items, keeping rows of
 * role id, permission name and numeric CI key in SQL tables through the main JdbcTemplate. String
 * CI ids are turned into keys by getPKFromId, and keys back into ids by getIdFromPK, both through
 * ciResolver, with "global", empty or null standing for GLOBAL_ID. Reads group permission rows by
 * role or by CI. Edits compare the stored rows for a CI with the requested map and insert or
 * delete only the differences in batches. Checks run a count query and use the exists extractor.
 */
package com.torrotro.deployit.security.sql

import java.math.BigDecimal
import java.sql.{PreparedStatement, ResultSet}

import com.torrotro.deployit.booter.local.utils.Strings._
import com.torrotro.deployit.checks.Checks.checkArgument
import com.torrotro.deployit.core.sql.OrderBy._
import com.torrotro.deployit.core.sql.SqlCondition._
import com.torrotro.deployit.core.sql.SqlFunction.{countAll, lower}
import com.torrotro.deployit.core.sql._
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.core.Securable
import com.torrotro.deployit.security.GLOBAL_ID
import com.torrotro.deployit.security.sql.PermissionsSchema.{CI_ID, PERMISSION_NAME, ROLE_ID, tableName}
import com.torrotro.deployit.security.sql.RolesSchema.Roles
import com.torrotro.deployit.security.permission.Permission
import com.torrotro.deployit.security.permission.Permission.find
import com.torrotro.deployit.security.{PermissionChecker, PermissionEditor, PermissionLister, Permissions, Role}
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.{Scope, ScopedProxyMode}
import org.springframework.jdbc.core.{BatchPreparedStatementSetter, JdbcTemplate, ResultSetExtractor}
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.collection.JavaConverters._

object SqlPermissionService {
  /**
   * The block is by-name, so for an empty collection the default is returned and no SQL is built
   * or run.
   */
  private def withNonEmpty[T](collection: java.util.Collection[_], empty: T)(block: => T): T = {
    if (collection.isEmpty) {
      empty
    } else {
      block
    }
  }

  /**
   * A def, so each call hands out a new mutable HashMap that callers can fill without affecting
   * later empty results.
   */
  private def EMPTY_PERMISSIONS: java.util.Map[String, java.util.List[String]] = new java.util.HashMap()
}

@Transactional("mainTransactionManager")
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
class SqlPermissionService(@Qualifier("mainJdbcTemplate") @Autowired val jdbcTemplate: JdbcTemplate,
                           @Autowired val ciResolver: CiResolver)
                          (implicit @Qualifier("mainSqlDialect") @Autowired val sqlDialect: SqlDialect)
  extends PermissionEditor with PermissionLister with PermissionChecker with PermissionsQueries {

  /**
   * getPKFromId uses this to refuse CIs whose type does not implement Securable.
   */
  private final val SECURABLE = Type.valueOf(classOf[Securable])

  /**
   * Reads only the first row's first column, so it suits the count(*) query in checkPermission:
   * true only when a row exists and the count is positive.
   */
  val exists: ResultSetExtractor[Boolean] = (rs: ResultSet) => rs.next() && rs.getInt(1) > 0

  /**
   * Removes every permission row for the CI key in one statement and returns the number of rows
   * deleted.
   */
  def removeCiPermissions(CiPk: Number): Number =
    jdbcTemplate.update(DELETE_CI, CiPk)

  /**
   * Case-insensitive substring match on role name, for example "Dep" becomes "%dep%" compared with
   * lower(name); None or "" adds no condition.
   */
  private def withRolePattern(builder: SelectBuilder, rolePattern: Option[String]): SelectBuilder = rolePattern match {
    case Some(pattern) if pattern.nonEmpty => builder.where(likeEscaped(lower(Roles.NAME), s"%$pattern%".toLowerCase))
    case _ => builder
  }

  /**
   * A null paging or resultsPerPage of -1 means no page limit; readPermissions ignores the return
   * value and keeps using its own builder.
   */
  private def withPage(builder: SelectBuilder, paging: Paging): Unit = Option(paging) match {
    case Some(p) if p.resultsPerPage != -1 => builder.showPage(p.page, p.resultsPerPage)
    case _ =>
  }

  /**
   * Sorts by lowercased role name; a null ordering leaves the query unsorted.
   */
  private def withOrder(builder: SelectBuilder, order: Ordering) = Option(order) match {
    case Some(ord) => builder.orderBy(
      if (ord.isAscending) asc(lower(Roles.NAME))
      else desc(lower(Roles.NAME))
    )
    case None =>
  }

  /**
   * With a role pattern, paging or ordering, runs two queries: first the ids of the matching
   * roles, filtered, sorted and paged, then the permission rows for just those roles on the CI;
   * otherwise it reads every role's permissions in one query.
   */
  override def readPermissions(onConfigurationItem: String, rolePattern: String, paging: Paging, order: Ordering): java.util.Map[Role, java.util.Set[Permission]] = {
    if (rolePattern != null || (paging != null && paging.resultsPerPage != -1) || order != null) {
      val roleSelection = new SelectBuilder(Roles.tableName)
        .select(Roles.ID)
      withRolePattern(roleSelection, Option(rolePattern))
      withOrder(roleSelection, order)
      withPage(roleSelection, paging)

      val roleIds = jdbcTemplate.query(roleSelection.query(), Setter(roleSelection.parameters: _*),
        XlSingleColumnRowMapper[String](classOf[String])).asScala

      // No role matched, so the second query is skipped; an IN with no values is never built.
      if (roleIds.isEmpty) {
        return new java.util.HashMap[Role, java.util.Set[Permission]]
      }
      // The fragment aliases the role and permission tables as "role" and "permission", which the
      // two conditions below refer to.
      val fullSelection = new SelectFragmentBuilder(SELECT_FRAGMENT)
        .where(in(Roles.ID.tableAlias(Option("role")), roleIds))
        .where(SqlCondition.equals(PermissionsSchema.CI_ID.tableAlias(Option("permission")), getPKFromId(onConfigurationItem)))

      asMutableJavaMap(jdbcTemplate.query(
        fullSelection.query(),
        Setter(fullSelection.parameters: _*),
        new MapRowMapper()
      ).asScala.groupBy(_.get("roleId").asInstanceOf[String]).map { case (roleId, rows) =>
        // All rows of one role share its name, so the first row supplies it. For example, rows
        // (r1, admin, read) and (r1, admin, edit) give Role(r1, admin) -> {read, edit}.
        val roleName = rows.head.get("roleName").asInstanceOf[String]
        val permissions = rows.map(r => find(r.get("permissionName").asInstanceOf[String]))
        new Role(roleId, roleName) -> new java.util.HashSet[Permission](permissions.asJava)
      })
    } else readAllPermissions(onConfigurationItem)
  }

  /**
   * Same grouping as the filtered path, with SELECT bound only to the CI key.
   */
  private def readAllPermissions(onConfigurationItem: String): java.util.Map[Role, java.util.Set[Permission]] = {
    asMutableJavaMap(jdbcTemplate.queryForList(SELECT, getPKFromId(onConfigurationItem)).asScala.groupBy(_.get("roleId").asInstanceOf[String]).map {
      case (roleId: String, rows) =>
        val roleName = rows.head.get("roleName").asInstanceOf[String]
        val permissions = rows.map(r => find(r.get("permissionName").asInstanceOf[String]))
        new Role(roleId, roleName) -> new java.util.HashSet[Permission](permissions.asJava)
    })
  }

  /**
   * Rejects the whole edit if any permission does not apply to the CI, updates the secured-CI
   * marker, then brings the stored rows in line with the map role by role.
   */
  override def editPermissions(onConfigurationItem: String, permissions: java.util.Map[Role, java.util.Set[Permission]]): Unit = {
    val notApplicableTo = Permissions.isApplicableTo(permissions.asScala.flatMap { case (_, ps) => ps.asScala }.asJavaCollection, onConfigurationItem)
    // Runs before any write, so a bad permission leaves the database unchanged.
    checkArgument(notApplicableTo.isEmpty, "The permissions %s are not applicable to [%s]", notApplicableTo: Any, onConfigurationItem: Any)

    val permissionNamesByRoleId: scala.collection.Map[String, scala.collection.Set[String]] = permissions.asScala.map { case (r, ps) => r.getId -> ps.asScala.map(_.getPermissionName) }
    val pk = getPKFromId(onConfigurationItem)
    // The global entry has no secured-CI marker; another CI is unmarked when every role's set is
    // empty and marked otherwise.
    if (pk.intValue != GLOBAL_ID.intValue) {
      if (permissions.values().asScala.flatMap(_.asScala).isEmpty) {
        ciResolver.removeSecuredCi(pk)
      } else {
        ciResolver.setSecuredCiId(pk)
      }
    }

    // Current state for the CI, grouped by role, used as the baseline for the diff below.
    val recordsByRoleId: scala.collection.Map[String, Seq[java.util.Map[String, AnyRef]]] = jdbcTemplate.queryForList(SELECT, pk).asScala.toSeq.groupBy(_.get("roleId").asInstanceOf[String])

    // create records with new roleId
    val toCreateRoleIds = permissionNamesByRoleId.keySet -- recordsByRoleId.keySet
    // Roles with no stored rows get all their permissions inserted in one batch; an empty set
    // makes a batch of size zero.
    for (roleId <- toCreateRoleIds) {
      jdbcTemplate.batchUpdate(INSERT, new ListBatchPreparedStatementSetter(roleId, pk, permissionNamesByRoleId(roleId).toList))
    }

    // incrementally add/delete for all existing
    for ((roleId, rows) <- recordsByRoleId) {
      // A role that is stored but missing from the map gets an empty updated set, so all its rows
      // are deleted. For example, stored {read, edit} and requested {read, login} give one insert
      // (login) and one delete (edit).
      val originalPermissionNames: Set[String] = rows.map(_.get("permissionName").asInstanceOf[String]).toSet
      val updatedPermissionsNames: Set[String] = permissionNamesByRoleId.getOrElse(roleId, Set()).toSet
      val toCreate = updatedPermissionsNames -- originalPermissionNames
      val toDelete = originalPermissionNames -- updatedPermissionsNames

      if (toCreate.nonEmpty) {
        jdbcTemplate.batchUpdate(INSERT, new ListBatchPreparedStatementSetter(roleId, pk, toCreate.toList))
      }

      if (toDelete.nonEmpty) {
        jdbcTemplate.batchUpdate(DELETE, new ListBatchPreparedStatementSetter(roleId, pk, toDelete.toList))
      }
    }
  }

  /**
   * Same listing as for several roles, but limited to rows on GLOBAL_ID; an empty role list
   * returns an empty map.
   */
  override def listGlobalPermissions(roles: java.util.List[Role], paging: Paging): java.util.Map[String, java.util.List[String]] = {
    SqlPermissionService.withNonEmpty(roles, SqlPermissionService.EMPTY_PERMISSIONS) {
      val builder = new SelectBuilder(tableName)
        .select(CI_ID)
        .select(PERMISSION_NAME)
        .where(in(ROLE_ID, roles.asScala.map(_.getId)))
        .where(SqlCondition.equals(CI_ID, GLOBAL_ID))
      listPermissions(builder)
    }
  }

  /**
   * Single role; no empty-list guard is needed because the condition is an equality.
   */
  override def listPermissions(role: Role, paging: Paging): java.util.Map[String, java.util.List[String]] = {
    val builder = new SelectBuilder(tableName)
      .select(CI_ID)
      .select(PERMISSION_NAME)
      .where(SqlCondition.equals(ROLE_ID, role.getId))
    listPermissions(builder)
  }

  override def listPermissions(roles: java.util.List[Role], paging: Paging): java.util.Map[String, java.util.List[String]] = {
    SqlPermissionService.withNonEmpty(roles, SqlPermissionService.EMPTY_PERMISSIONS) {
      val builder = new SelectBuilder(tableName)
        .select(CI_ID)
        .select(PERMISSION_NAME)
        .where(in(ROLE_ID, roles.asScala.map(_.getId)))
      listPermissions(builder)
    }
  }

  /**
   * Groups rows by CI key and turns each key into a CI id. A permission granted to several
   * selected roles on one CI appears once per row, so the lists can hold duplicates.
   */
  private def listPermissions(builder: SelectBuilder): java.util.Map[String, java.util.List[String]] = {
    asMutableJavaMap(jdbcTemplate.query(
      builder.query(),
      Setter(builder.parameters: _*),
      new MapRowMapper()).asScala.groupBy(r => r.get(CI_ID.name).asInstanceOf[Number]).map { case (ciId, records) => getIdFromPK(ciId) -> new java.util.ArrayList(records.map(r => r.get(PERMISSION_NAME.name).asInstanceOf[String]).toList.asJava) })
  }

  /**
   * "global", "" and null map to GLOBAL_ID without a resolver lookup; any other id must resolve to
   * a Securable type or checkArgument rejects it.
   */
  private def getPKFromId(onConfigurationItem: String): Number = {
    if ("global".equals(onConfigurationItem) || "".equals(onConfigurationItem) || onConfigurationItem == null) {
      GLOBAL_ID
    } else {
      val (pk, ciType) = ciResolver.getPkAndTypeFromId(onConfigurationItem)
      checkArgument(ciType.instanceOf(SECURABLE), "The type [%s] does not support security permissions, because it doesn't implement com.torrotro.deployit.repository.core.Securable", ciType)
      pk
    }
  }

  /**
   * Any other key is resolved back to its CI id through ciResolver.
   */
  private def getIdFromPK(pk: Number): String = {
    if (GLOBAL_ID == pk) {
      "global"
    }
    else {
      pk match {
        // BigDecimal keys are compared by their int value
        case bigDecimal: BigDecimal if bigDecimal.intValue == GLOBAL_ID => "global"
        case _ => ciResolver.getIdFromPk(pk)
      }
    }
  }

  /**
   * Uses the current authentication from Permissions.
   */
  override def checkPermission(permissions: java.util.List[Permission], onConfigurationItem: String, allRoles: java.util.List[Role]): Boolean = {
    checkPermission(permissions, onConfigurationItem, allRoles, Permissions.getAuthentication)
  }

  override def checkPermission(permissions: java.util.List[Permission], onConfigurationItem: String, roles: java.util.List[Role], auth: Authentication): Boolean = {
    // With no permissions or no roles, the answer is false and no query runs.
    if (permissions.isEmpty || roles.isEmpty) {
      false
    } else {
      val permissionsNames = permissions.asScala.map(_.getPermissionName).toList
      val roleIds = roles.asScala.map(_.getId).toList
      if (isEmpty(onConfigurationItem)) {
        checkPermission(
          permissionsNames.asJava,
          in(ROLE_ID, roleIds),
          GLOBAL_ID
        )
      } else {
        // A CI with no secured CI id gives None and so false. Otherwise a role counts if it is in
        // the list or is matched by roleByCIPrincipalAndParent for that secured CI and auth.
        ciResolver.getSecuredCiId(onConfigurationItem).exists { ciPK =>
          checkPermission(
            permissionsNames.asJava,
            or(in(ROLE_ID, roleIds), SqlPermissionConditions.roleByCIPrincipalAndParent(SqlCondition.equals(Roles.CI_ID, ciPK), roleIds, auth)),
            ciPK
          )
        }
      }
    }
  }

  /**
   * Counts rows on the key whose permission is in the list and whose role meets the condition, so
   * holding any one of the permissions is enough.
   */
  private def checkPermission(permissions: java.util.List[String], roleCondition: SqlCondition, ciPk: Number): Boolean = {
    val builder = new SelectBuilder(tableName)
      .select(countAll)
      .where(SqlCondition.equals(CI_ID, ciPk))
      .where(in(PERMISSION_NAME, permissions.asScala))
      .where(roleCondition)
    jdbcTemplate.query(
      builder.query(),
      Setter(builder.parameters: _*),
      exists)
  }

  /**
   * Sends one statement per permission name, binding role id, permission name and CI key as an int
   * in that order; both INSERT and DELETE use it, so their placeholders must follow that order.
   */
  final class ListBatchPreparedStatementSetter(roleId: String,
                                               onConfigurationItem: Number,
                                               permissions: List[String])
    extends BatchPreparedStatementSetter {

    override def getBatchSize(): Int = {
      permissions.size
    }

    override def setValues(ps: PreparedStatement, i: Int): Unit = {
      ps.setString(1, roleId)
      ps.setString(2, permissions(i))
      ps.setInt(3, onConfigurationItem.intValue())
    }
  }

}
