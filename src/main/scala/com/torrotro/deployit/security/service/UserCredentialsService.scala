package com.torrotro.deployit.security.service

import java.sql.ResultSet

import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.security.model.XldUserCredentials
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

trait UserCredentialsService {
  /** The credentials marked default in the profile of the user; NotFoundException when there are none. */
  def findDefaultCredentialsByProfileUsername(username: String): XldUserCredentials
}

/** Profile credentials in XL_USER_CREDENTIALS. */
@Service
class SqlUserCredentialsService(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate) extends UserCredentialsService {
  override def findDefaultCredentialsByProfileUsername(username: String): XldUserCredentials =
    jdbcTemplate.query("select LABEL, USERNAME, EMAIL, PASSWORD, PRIVATE_KEY, PASSPHRASE from XL_USER_CREDENTIALS where PROFILE_USERNAME = ? and IS_DEFAULT = ?",
      (rs: ResultSet, _: Int) => XldUserCredentials(rs.getString(1), rs.getString(2), rs.getString(3),
        Option(rs.getString(4)), Option(rs.getString(5)), Option(rs.getString(6))), username, Boolean.box(true))
      .asScala.headOption.getOrElse(throw new NotFoundException("No default credentials in the profile of user [%s]", username))
}
