/*
 * SQL statements for data migration: one inserts a user row from a username and password, and the
 * others delete every row from the user, CI and CI history tables.
 */
package com.torrotro.deployit.migration

import com.torrotro.deployit.core.sql.Queries
import com.torrotro.deployit.repository.sql.HistorySchema
import com.torrotro.deployit.security.sql.UserSchema
import com.torrotro.deployit.sql.base.schema.CIS

trait MigrationQueries extends Queries {

  /**
   * The two placeholders take the username first and the password second.
   */
  lazy val INSERT_USER = sqlb"insert into ${UserSchema.tableName} (${UserSchema.USERNAME}, ${UserSchema.PASSWORD}) values (?, ?)"

  lazy val DELETE_ALL_USERS = sqlb"delete from ${UserSchema.tableName}"
  lazy val DELETE_ALL_CIS = sqlb"delete from ${CIS.tableName}"
  lazy val DELETE_ALL_CI_HISTORY = sqlb"delete from ${HistorySchema.tableName}"
}
