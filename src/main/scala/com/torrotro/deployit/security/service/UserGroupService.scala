/*
 * Replaces a user's group memberships: it deletes all of the user's rows, then inserts one row per
 * group, so an empty set leaves the user with no groups. The class-level @Transactional lets the
 * delete and the inserts commit together.
 */
package com.torrotro.deployit.security.service

import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

trait UserGroupService {
  /** Makes these groups the only ones the user is a member of. */
  def updateGroupsMembershipForUser(username: String, groups: Set[String]): Unit
}

/** Group memberships of users in XL_USER_GROUP_MEMBERS. */
@Service
@Transactional("mainTransactionManager")
class SqlUserGroupService(@Autowired @Qualifier("mainJdbcTemplate") jdbcTemplate: JdbcTemplate) extends UserGroupService {
  override def updateGroupsMembershipForUser(username: String, groups: Set[String]): Unit = {
    jdbcTemplate.update("delete from XL_USER_GROUP_MEMBERS where USERNAME = ?", username)
    // Because groups is a Set, no group is inserted twice for the user.
    groups.foreach(group => jdbcTemplate.update("insert into XL_USER_GROUP_MEMBERS (GROUP_NAME, USERNAME) values (?, ?)", group, username))
  }
}
