/*
 * Stores and reads one version string per component in XL_VERSION, through the main JdbcTemplate
 * and inside the main transaction manager's transactions. The three statements are built once from
 * the VersionSchema names. Storing works as an upsert: update first, then insert when no row
 * changed.
 */
package com.torrotro.deployit.upgrade.sql

import com.torrotro.deployit.core.sql.{ColumnName, Queries, SqlDialect, TableName}
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.deployit.upgrade.sql.VersionSchema._
import com.torrotro.xlplatform.upgrade.RepositoryVersionService
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

/** The component versions of the SQL repository, one row per component in XL_VERSION. */
@Component
@Transactional(value = "mainTransactionManager")
class SqlRepositoryVersionService(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                                 (implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect)
  extends RepositoryVersionService with Queries {

  /**
   * Bind order differs between the statements: UPDATE takes the version and then the component,
   * and INSERT takes the component and then the version, matching the calls below.
   */
  private val SELECT = sqlb"select $version from $tableName where $component = ?"
  private val UPDATE = sqlb"update $tableName set $version = ? where $component = ?"
  private val INSERT = sqlb"insert into $tableName ($component, $version) values (?, ?)"

  /**
   * An update count of 0 means the component has no row yet, so one is inserted. Storing a new
   * component runs both statements, while storing it again runs only the update.
   */
  override def storeVersionOfComponent(v: Version): Unit =
    if (jdbcTemplate.update(UPDATE, v.getVersion, v.getComponent) == 0)
      jdbcTemplate.update(INSERT, v.getComponent, v.getVersion)

  override def readVersionOfComponent(c: String): Version =
    // queryForList returns an empty list when the component has no row, so the result is null
    // rather than an exception. Version.valueOf pairs the asked-for name with the stored string.
    jdbcTemplate.queryForList(SELECT, classOf[String], c).asScala.headOption.map(Version.valueOf(c, _)).orNull
}

object VersionSchema {
  val tableName = TableName("XL_VERSION")
  val component = ColumnName("component")
  val version = ColumnName("version")
}
