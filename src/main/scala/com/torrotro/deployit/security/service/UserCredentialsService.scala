/*
 * Stores users' profile credentials in XL_USER_CREDENTIALS through JdbcTemplate. All reads go
 * through one select helper, which filters by profile username plus an optional extra condition
 * and orders by ID. Both save and update first clear the profile's default flag when the given
 * credentials are default, then write the row. Only the secrets that are given become columns,
 * encrypted. The class-level @Transactional puts the flag reset and the write of each call in one
 * transaction.
 */
package com.torrotro.deployit.security.service

import java.sql.{ResultSet, Statement}

import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.security.model.XldUserCredentials
import com.torrotro.deployit.util.PasswordEncrypter
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.support.GeneratedKeyHolder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

trait UserCredentialsService {
  /** The credentials marked default in the profile of the user; NotFoundException when there are none. */
  def findDefaultCredentialsByProfileUsername(username: String): XldUserCredentials
  /** All credentials of the profile, by id. */
  def findByProfileUsername(username: String): Seq[XldUserCredentials]
  /** Stores new credentials in the profile (secrets encrypted); a new default ends the profile's old one. The id given. */
  def save(profileUsername: String, credentials: XldUserCredentials): Long
  /** Changes the profile's credentials of this id; a secret not given stays. NotFoundException when the profile has none of this id. */
  def update(profileUsername: String, credentials: XldUserCredentials): Long
}

/** Profile credentials in XL_USER_CREDENTIALS. */
@Service
@Transactional("mainTransactionManager")
class SqlUserCredentialsService(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate) extends UserCredentialsService {
  private def select(where: String, args: AnyRef*) =
    // `where` is appended after PROFILE_USERNAME = ?, so it must begin with " and ". The username
    // must be the first argument, followed by the values of where's placeholders. A null secret
    // column becomes None.
    jdbcTemplate.query(s"select LABEL, USERNAME, EMAIL, PASSWORD, PRIVATE_KEY, PASSPHRASE, ID, IS_DEFAULT from XL_USER_CREDENTIALS where PROFILE_USERNAME = ?$where order by ID",
      (rs: ResultSet, _: Int) => XldUserCredentials(rs.getString(1), rs.getString(2), rs.getString(3),
        Option(rs.getString(4)), Option(rs.getString(5)), Option(rs.getString(6)), rs.getLong(7), rs.getBoolean(8)), args: _*).asScala.toSeq

  override def findDefaultCredentialsByProfileUsername(username: String): XldUserCredentials =
    // When several rows are marked default, the one with the lowest ID is returned.
    select(" and IS_DEFAULT = ?", username, Boolean.box(true))
      .headOption.getOrElse(throw new NotFoundException("No default credentials in the profile of user [%s]", username))

  override def findByProfileUsername(username: String): Seq[XldUserCredentials] = select("", username)

  /**
   * Only the secrets that are Some become columns. For example, a password alone yields just
   * ("PASSWORD", encrypted value).
   */
  private def secrets(c: XldUserCredentials) = Seq("PASSWORD" -> c.password, "PRIVATE_KEY" -> c.privateKey, "PASSPHRASE" -> c.passphrase)
    .collect { case (column, Some(secret)) => column -> PasswordEncrypter.getInstance().encrypt(secret) }

  private def endOldDefault(profileUsername: String, c: XldUserCredentials): Unit = if (c.isDefault)
    // This clears the flag on every row of the profile, including the row being updated; the
    // following write then sets that row's flag again.
    jdbcTemplate.update("update XL_USER_CREDENTIALS set IS_DEFAULT = ? where PROFILE_USERNAME = ?", Boolean.box(false), profileUsername)

  override def save(profileUsername: String, c: XldUserCredentials): Long = {
    endOldDefault(profileUsername, c)
    // The insert's columns and placeholders are built from this list. With only a password, that
    // is six columns and six question marks, bound in list order.
    val columns = Seq("PROFILE_USERNAME" -> profileUsername, "LABEL" -> c.label, "USERNAME" -> c.username, "EMAIL" -> c.email, "IS_DEFAULT" -> Boolean.box(c.isDefault)) ++ secrets(c)
    val keys = new GeneratedKeyHolder
    jdbcTemplate.update(con => {
      val ps = con.prepareStatement(s"insert into XL_USER_CREDENTIALS (${columns.map(_._1).mkString(", ")}) values (${columns.map(_ => "?").mkString(", ")})", Statement.RETURN_GENERATED_KEYS)
      columns.zipWithIndex.foreach { case ((_, v), i) => ps.setObject(i + 1, v) }
      ps
    }, keys)
    // The new row's ID is taken from the generated key that the driver returns.
    keys.getKey.longValue
  }

  override def update(profileUsername: String, c: XldUserCredentials): Long = {
    // The check is limited to this profile, so an ID belonging to another profile ends in
    // NotFoundException before anything is written.
    if (select(" and ID = ?", profileUsername, Long.box(c.id)).isEmpty)
      throw new NotFoundException("No credentials [%s] in the profile of user [%s]", Long.box(c.id), profileUsername)
    endOldDefault(profileUsername, c)
    val columns = Seq("LABEL" -> c.label, "USERNAME" -> c.username, "EMAIL" -> c.email, "IS_DEFAULT" -> Boolean.box(c.isDefault)) ++ secrets(c)
    // A secret given as None is left out of the set list, so update cannot clear a stored secret.
    // The ID is bound last, matching `where ID = ?`.
    jdbcTemplate.update(s"update XL_USER_CREDENTIALS set ${columns.map(_._1 + " = ?").mkString(", ")} where ID = ?", columns.map(_._2) :+ Long.box(c.id): _*)
    c.id
  }
}
