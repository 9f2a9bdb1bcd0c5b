/*
 * Stores theme configuration settings as key/value rows in XLD_CONFIGURATIONS through Spring's
 * JdbcTemplate. Writes prepend a fixed prefix to each key and choose UPDATE or INSERT by first
 * counting matching keys. Reads return every row whose key contains setting.theme. The SQL comes
 * from ConfigurationQueries, built from the names in ConfigurationSchema.
 */
package com.torrotro.deployit.security.sql

import java.sql

import com.torrotro.deployit.core.sql._
import com.torrotro.deployit.security.model.ConfigurationDto
import com.torrotro.deployit.security.repository.ConfigurationRepository
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.{Scope, ScopedProxyMode}
import org.springframework.jdbc.core.{JdbcTemplate, RowMapper}
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

import scala.jdk.CollectionConverters._

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional("mainTransactionManager")
class SqlConfigurationRepository(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                                (implicit @Autowired @Qualifier("mainSchema") val schemaInfo: SchemaInfo)
  extends ConfigurationRepository with ConfigurationQueries {

  /**
   * Prepended to caller keys on write, so key "color" is stored as
   * deploy.configuration.setting.theme.color.
   */
  val keyPrefix = "deploy.configuration.setting.theme."

  override def saveOrUpdate(configurationSetting: ConfigurationDto): Unit = {
    // The existence check matches by suffix, so "color" finds the prefixed row, and the update
    // then targets the exact prefixed key.
    if (isKeyExists(configurationSetting.key)) {
      this.jdbcTemplate.update(UPDATE, configurationSetting.value, s"$keyPrefix${configurationSetting.key}")
    }else {
      this.jdbcTemplate.update(INSERT, configurationSetting.title, s"$keyPrefix${configurationSetting.key}", configurationSetting.value)
    }
  }

  @Transactional(transactionManager = "mainTransactionManager", readOnly = true)
  override def getConfigurationBykey(): List[ConfigurationDto] = {

    this.jdbcTemplate.query(SELECT, new RowMapper[ConfigurationDto]() {
      override def mapRow(rs: sql.ResultSet, rowNum: Int): ConfigurationDto =
        // Columns are read by position from select *, so indexes 2 to 4 depend on the table's
        // column order.
        ConfigurationDto(rs.getString(2), rs.getString(3), rs.getString(4))
    }, "%setting.theme%").asScala.toList
  }

  /**
   * Pattern "%color" counts rows whose key ends with "color", and any count above zero counts as
   * existing.
   */
  override def isKeyExists(key: String): Boolean = this.jdbcTemplate.queryForObject(CHECK_KEY_EXISTENCE, classOf[Integer], s"%$key") > 0
}

object ConfigurationSchema {
  val tableName = TableName("XLD_CONFIGURATIONS")
  val id = ColumnName("ID")
  val title = ColumnName("title")
  val key = ColumnName("config_key")
  val value = ColumnName("config_value")
}

trait ConfigurationQueries extends Queries {
  import ConfigurationSchema._
  val SELECT = sqlb"select * from $tableName where $key like ?"
  val INSERT = sqlb"insert into $tableName ($title,$key, $value) values (?, ?, ?)"
  val UPDATE = sqlb"update $tableName set $value = ? where $key = ?"
  val CHECK_KEY_EXISTENCE = sqlb"select count(1) from $tableName where $key like ?"
}
