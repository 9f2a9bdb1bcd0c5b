/*
 * Stores configuration version hashes with the current time as their boot time, and reads back the
 * newest one through Spring's JdbcTemplate. The service mixes in SQL strings built from the schema
 * object's table and column names: save runs INSERT, and getCurrentConfigurationVersion runs
 * SELECT_LAST and maps each row into a ConfigurationVersion. The insert leaves out the id column,
 * so the database fills it in.
 */
package com.torrotro.deployit.configuration.version.sql

import java.sql.ResultSet

import com.torrotro.deployit.core.api.dto.ConfigurationVersion
import com.torrotro.deployit.core.sql.{ColumnName, _}
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.{Scope, ScopedProxyMode}
import org.springframework.jdbc.core.{JdbcTemplate, RowMapper}
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.collection.convert.ImplicitConversions._

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional("mainTransactionManager")
class SqlRepositoryConfigurationVersionService(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                                              (implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect)
  extends ConfigurationVersionQueries {

  def save(hash: String) {
    // Arguments bind in order to the two placeholders of INSERT, the hash first and then the boot
    // time.
    jdbcTemplate.update(INSERT, hash, toTimestamp(DateTime.now))
  }

  /**
   * Columns are read by name, so the names in ConfigurationVersionSchema must match the result
   * labels; the row index is ignored.
   */
  private def configurationVersionMapper: RowMapper[ConfigurationVersion] = {
    (rs: ResultSet, i: Int) =>
      new ConfigurationVersion(
        rs.getInt(ConfigurationVersionSchema.id.name),
        rs.getString(ConfigurationVersionSchema.hash.name),
        toDateTime(rs.getTimestamp(ConfigurationVersionSchema.bootDateTime.name)))
  }

  def getCurrentConfigurationVersion: Option[ConfigurationVersion] = {
    // An empty table gives None; if several rows share the latest boot time, headOption keeps
    // whichever comes first.
    jdbcTemplate.query(SELECT_LAST, configurationVersionMapper).headOption
  }
}

object ConfigurationVersionSchema {
  val tableName = TableName("XLD_CONFIG_VERSION")

  val id = ColumnName("ID")

  val hash = ColumnName("hash")

  val bootDateTime = ColumnName("boot_date_time")
}

trait ConfigurationVersionQueries extends Queries {

  import ConfigurationVersionSchema._

  val SELECT = sqlb"select $id, $hash, $bootDateTime from $tableName"
  // Row with the most recent boot date time
  val SELECT_LAST = sqlb"select $id, $hash, $bootDateTime from $tableName where $bootDateTime = (select max($bootDateTime) from $tableName)"

  val INSERT =
    sqlb"insert into $tableName ($hash, $bootDateTime) values (?, ?)"
}
