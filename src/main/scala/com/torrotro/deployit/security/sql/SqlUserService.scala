/*
 * Stores user accounts in XL_USERS with encoded passwords. SqlUserService serves both the
 * application's UserService and Spring Security's UserDetailsService. passwordOf is the existence
 * check for read, modifyPassword and login: it throws NotFoundException for unknown names. Login
 * also reads LOGIN_ALLOWED from the profile table to decide whether the account is disabled.
 * SqlUserConfiguration supplies the encoder and a DaoAuthenticationProvider over the injected
 * UserDetailsService.
 */
package com.torrotro.deployit.security.sql

import java.util

import com.torrotro.deployit.core.sql._
import com.torrotro.deployit.engine.api.dto.{Ordering, Paging}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.security.authentication.UserAlreadyExistsException
import com.torrotro.deployit.security.service.UserProfileSchema
import com.torrotro.deployit.security.sql.SqlUserService.{ADMIN, ROLE_ADMIN}
import com.torrotro.deployit.security.{RepoUser, User, UserService}
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.dao.DuplicateKeyException
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.authentication.AuthenticationProvider
import org.springframework.security.authentication.dao.DaoAuthenticationProvider
import org.springframework.security.core.authority.AuthorityUtils
import org.springframework.security.core.userdetails.{UserDetails, UserDetailsService, UsernameNotFoundException}
import com.torrotro.deployit.security.JcrPasswordEncoder
import org.springframework.security.crypto.factory.PasswordEncoderFactories
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

object UserSchema {
  val tableName = TableName("XL_USERS")
  val USERNAME = ColumnName("USERNAME")
  val PASSWORD = ColumnName("PASSWORD")
}

trait UserQueries extends Queries {
  import UserSchema._
  /**
   * Parameters are the user name, then the encoded password.
   */
  val INSERT_USER = sqlb"insert into $tableName ($USERNAME, $PASSWORD) values (?, ?)"
  val SELECT_PASSWORD = sqlb"select $PASSWORD from $tableName where $USERNAME = ?"
  /**
   * Parameters are the encoded password first, then the user name.
   */
  val UPDATE_PASSWORD = sqlb"update $tableName set $PASSWORD = ? where $USERNAME = ?"
  val DELETE_USER = sqlb"delete from $tableName where $USERNAME = ?"
}

/**
 * The users of the main database; passwords are kept as hashes of the password encoder. The user
 * "admin" is the administrator and logs in with ROLE_ADMIN; other users get their rights from roles. A user whose
 * profile does not allow him to log in is disabled.
 * As a UserDetailsService it lets Spring Security check logins against these users.
 */
@Component
@Transactional("mainTransactionManager")
class SqlUserService(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate, @Autowired val passwordEncoder: PasswordEncoder)
                    (implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect)
  extends UserService with UserDetailsService with UserQueries {
  import UserSchema._

  override def create(username: String, password: String): Unit =
    // Only the encoded password is stored. A duplicate key from the database becomes
    // UserAlreadyExistsException.
    try jdbcTemplate.update(INSERT_USER, username, passwordEncoder.encode(password))
    catch { case _: DuplicateKeyException => throw new UserAlreadyExistsException(username) }

  override def read(username: String): User = {
    // Called only so an unknown user throws NotFoundException; the password is discarded.
    passwordOf(username)
    new RepoUser(username, username == ADMIN)
  }

  /**
   * With a null query, paging and order, this returns every name in ascending order.
   */
  override def listUsernames(): util.List[String] = listUsernames(null, null, null)

  override def listUsernames(q: String, paging: Paging, order: Ordering): util.List[String] = {
    val select = matching(new SelectBuilder(tableName).select(USERNAME), q)
      .orderBy(if (order == null || order.isAscending) OrderBy.asc(USERNAME) else OrderBy.desc(USERNAME))
    // Paging applies only for a positive page size. A null paging or zero returns all names.
    if (paging != null && paging.resultsPerPage > 0) select.showPage(paging.page, paging.resultsPerPage)
    jdbcTemplate.queryForList(select.query(), classOf[String], select.parameters.map(_.asInstanceOf[AnyRef]): _*)
  }

  override def countUsers(q: String): Long = {
    val select = matching(new SelectBuilder(tableName).select(SqlFunction.countAll()), q)
    // Uses the same matching as listUsernames, so the count agrees with the list.
    jdbcTemplate.queryForObject(select.query(), classOf[java.lang.Long], select.parameters.map(_.asInstanceOf[AnyRef]): _*)
  }

  override def modifyPassword(username: String, newPassword: String): Unit = {
    // The existence check is needed because an update of zero rows would not fail on its own.
    passwordOf(username)
    jdbcTemplate.update(UPDATE_PASSWORD, passwordEncoder.encode(newPassword), username)
  }

  override def modifyPassword(username: String, newPassword: String, oldPassword: String): Unit = {
    // matches compares the plain old password with the stored encoding. A wrong password throws
    // before anything is written.
    if (!passwordEncoder.matches(oldPassword, passwordOf(username)))
      throw new IllegalArgumentException(s"The current password of user [$username] is not correct")
    jdbcTemplate.update(UPDATE_PASSWORD, passwordEncoder.encode(newPassword), username)
  }

  /**
   * Zero deleted rows means there is no such user. The profile row is not touched here.
   */
  override def delete(username: String): Unit = if (jdbcTemplate.update(DELETE_USER, username) == 0) throw notFound(username)

  override def loadUserByUsername(username: String): UserDetails = {
    // Spring Security expects UsernameNotFoundException for unknown names, so the
    // NotFoundException is translated and its message kept.
    val password = try passwordOf(username) catch { case e: NotFoundException => throw new UsernameNotFoundException(e.getMessage, e) }
    val loginAllowed = jdbcTemplate.queryForList(sqlb"select LOGIN_ALLOWED from ${UserProfileSchema.tableName} where ${UserProfileSchema.USERNAME} = ?",
      classOf[java.lang.Boolean], username).asScala.forall(allowed => allowed == null || allowed)
    org.springframework.security.core.userdetails.User.withUsername(username).password(password).disabled(!loginAllowed)
      .authorities(if (username == ADMIN) AuthorityUtils.createAuthorityList(ROLE_ADMIN) else AuthorityUtils.NO_AUTHORITIES).build()
  }

  private def passwordOf(username: String): String =
    // Takes the first row; no row means NotFoundException.
    jdbcTemplate.queryForList(SELECT_PASSWORD, classOf[String], username).asScala.headOption.getOrElse(throw notFound(username))

  private def notFound(username: String) = new NotFoundException("No such user: %s", username)

  /** Names containing q, ignoring case; all names for a null or empty q. */
  private def matching(select: SelectBuilder, q: String): SelectBuilder =
    // For example, q "Ad" adds lower(USERNAME) like '%ad%'.
    if (q == null || q.isEmpty) select else select.where(SqlCondition.like(SqlFunction.lower(USERNAME), s"%${q.toLowerCase}%"))
}

object SqlUserService {
  /**
   * Compared by exact, case-sensitive equality in read and loadUserByUsername.
   */
  val ADMIN = "admin"
  val ROLE_ADMIN = "ROLE_ADMIN"
}

/**
 * Logins checked against the users of the main database: the password encoder hashes the given
 * password and compares it with the stored hash (or a JCR repository's, of a migrated user). The user details service is the primary one,
 * which also asks any other user details services there are.
 */
@Configuration
class SqlUserConfiguration {
  /**
   * Spring's delegating encoder chooses the algorithm from the {id} prefix of a stored hash, and
   * here it is wrapped in JcrPasswordEncoder.
   */
  @Bean def passwordEncoder: PasswordEncoder = new JcrPasswordEncoder(PasswordEncoderFactories.createDelegatingPasswordEncoder())

  @Bean def sqlAuthenticationProvider(userDetailsService: UserDetailsService): AuthenticationProvider = {
    val provider = new DaoAuthenticationProvider
    provider.setUserDetailsService(userDetailsService)
    // In a proxied @Configuration class, this call returns the passwordEncoder bean rather than
    // building a new encoder.
    provider.setPasswordEncoder(passwordEncoder)
    provider
  }
}
