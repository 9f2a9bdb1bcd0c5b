/*
 * Stores user profiles as rows of XL_USER_PROFILES through Spring's JdbcTemplate, behind the
 * UserProfileService trait. Every read turns a row into an XldUserProfile through profile, which
 * reads the columns of COLUMNS by position. Writes try an update first and insert only when no row
 * changed. Listing and counting share matching, so a count and a page built from the same filters
 * select the same rows. Calls run in the main transaction, and a NotFoundException does not mark
 * it for rollback.
 */
package com.torrotro.deployit.security.service

import java.sql.ResultSet
import java.{lang, util}

import com.torrotro.deployit.core.sql._
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.security.model.XldUserProfile
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

trait UserProfileService {
  /** NotFoundException when the user has no profile. */
  def findOne(username: String): XldUserProfile
  /** The profile of a user of the server's user store, as a new one starts. */
  def createProfile(username: String): Unit
  def createOrUpdateUserProfile(profile: XldUserProfile): Unit
  /** Profiles whose fields contain the given parts (ignoring case; null matches all), by user name. */
  def listAllUserProfiles(username: String, fullName: String, email: String, paging: Paging, order: Ordering): util.List[XldUserProfile]
  def countUsers(username: String, fullName: String, email: String): Long
}

object UserProfileSchema {
  val tableName = TableName("XL_USER_PROFILES")
  val USERNAME = ColumnName("USERNAME")
  val FULL_NAME = ColumnName("FULL_NAME")
  val EMAIL = ColumnName("EMAIL")
}

/**
 * Profiles in XL_USER_PROFILES; their credentials (XL_USER_CREDENTIALS) are neither read nor written here.
 * A profile not found leaves the caller's transaction to go on (the 10.0.0 upgrade then creates it).
 */
@Service
@Transactional(value = "mainTransactionManager", noRollbackFor = Array(classOf[NotFoundException]))
class SqlUserProfileService(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                           (implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect) extends UserProfileService with Queries {
  import UserProfileSchema._

  /**
   * The column order must match the positions that profile reads. listAllUserProfiles passes this
   * whole string to SelectBuilder as a single ColumnName.
   */
  private val COLUMNS = "USERNAME, ANALYTICS_ENABLED, FULL_NAME, EMAIL, LOGIN_ALLOWED, LAST_ACTIVE, IS_INTERNAL, DISPLAY_USERNAME"

  /**
   * Roles are never loaded, so the set is always empty. A null LAST_ACTIVE stays null instead of
   * becoming a Date.
   */
  private def profile(rs: ResultSet, i: Int) = XldUserProfile(rs.getString(1), rs.getBoolean(2), Set(), rs.getString(3), rs.getString(4),
    rs.getBoolean(5), Option(rs.getTimestamp(6)).map(t => new util.Date(t.getTime)).orNull, rs.getBoolean(7), rs.getString(8))

  override def findOne(username: String): XldUserProfile =
    // If several rows match, headOption keeps the first.
    jdbcTemplate.query(sqlb"select $COLUMNS from $tableName where $USERNAME = ?", profile _, username).asScala.headOption
      .getOrElse(throw new NotFoundException("No profile of user [%s]", username))

  override def createProfile(username: String): Unit =
    // A new profile has analytics and login enabled and is marked internal. It has no full name,
    // email or last activity, and its display name is the user name.
    createOrUpdateUserProfile(XldUserProfile(username, analyticsEnabled = true, Set(), null, null, loginAllowed = true, null, isInternal = true, username))

  override def createOrUpdateUserProfile(p: XldUserProfile): Unit = {
    // The order matches the placeholders of both the update and the insert, with username last, so
    // one Seq serves both. The Booleans are boxed so they can go into the AnyRef varargs.
    val values = Seq(Boolean.box(p.analyticsEnabled), p.fullName, p.email, Boolean.box(p.loginAllowed), Option(p.lastActive).map(d => new java.sql.Timestamp(d.getTime)).orNull,
      Boolean.box(p.isInternal), p.displayUsername, p.username)
    // An update count of zero means the user has no profile yet, so the row is inserted instead.
    if (jdbcTemplate.update(sqlb"update $tableName set ANALYTICS_ENABLED = ?, FULL_NAME = ?, EMAIL = ?, LOGIN_ALLOWED = ?, LAST_ACTIVE = ?, IS_INTERNAL = ?, DISPLAY_USERNAME = ? where $USERNAME = ?", values: _*) == 0)
      jdbcTemplate.update(sqlb"insert into $tableName (ANALYTICS_ENABLED, FULL_NAME, EMAIL, LOGIN_ALLOWED, LAST_ACTIVE, IS_INTERNAL, DISPLAY_USERNAME, USERNAME) values (?, ?, ?, ?, ?, ?, ?, ?)", values: _*)
  }

  private def matching(select: SelectBuilder, username: String, fullName: String, email: String): SelectBuilder =
    Seq(USERNAME -> username, FULL_NAME -> fullName, EMAIL -> email).foldLeft(select) {
      // Adds one condition for each given part. For example, fullName "Ann" adds lower(FULL_NAME)
      // like '%ann%', while a null or empty part adds nothing.
      case (s, (column, part)) if part != null && part.nonEmpty => s.where(SqlCondition.like(SqlFunction.lower(column), s"%${part.toLowerCase}%"))
      case (s, _) => s
    }

  override def listAllUserProfiles(username: String, fullName: String, email: String, paging: Paging, order: Ordering): util.List[XldUserProfile] = {
    val select = matching(new SelectBuilder(tableName).select(ColumnName(COLUMNS)), username, fullName, email)
      .orderBy(if (order == null || order.isAscending) OrderBy.asc(USERNAME) else OrderBy.desc(USERNAME))
    // Paging applies only when resultsPerPage is positive. A null paging or a zero page size
    // returns every matching row.
    if (paging != null && paging.resultsPerPage > 0) select.showPage(paging.page, paging.resultsPerPage)
    // The builder's parameters follow the order of its conditions and are cast to AnyRef for the
    // JDBC varargs.
    jdbcTemplate.query(select.query(), profile _, select.parameters.map(_.asInstanceOf[AnyRef]): _*)
  }

  override def countUsers(username: String, fullName: String, email: String): Long = {
    val select = matching(new SelectBuilder(tableName).select(SqlFunction.countAll()), username, fullName, email)
    // Uses the same matching as the list, so the count agrees with the rows listed for the same
    // filters.
    jdbcTemplate.queryForObject(select.query(), classOf[lang.Long], select.parameters.map(_.asInstanceOf[AnyRef]): _*)
  }
}
