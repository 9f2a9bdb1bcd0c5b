/*
 * Spring repository that writes history rows through the main JdbcTemplate, with the SQL dialect
 * bound implicitly for the inherited HistoryQueries.
 */
package com.torrotro.deployit.migration.history

import java.util.Calendar

import com.torrotro.deployit.core.sql.SqlDialect
import com.torrotro.deployit.repository.sql.HistoryQueries
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.context.annotation.Scope
import org.springframework.context.annotation.ScopedProxyMode.TARGET_CLASS
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Repository

/**
 * With TARGET_CLASS, Spring injects a class-based proxy of this repository rather than an
 * interface proxy.
 */
@Repository
@Scope(proxyMode = TARGET_CLASS)
class HistoryMigrationRepository(@Autowired @Qualifier("mainJdbcTemplate") val jdbcTemplate: JdbcTemplate)
                                (implicit @Autowired @Qualifier("mainSqlDialect") val sqlDialect: SqlDialect)
  extends HistoryQueries {

  def insert(pk: Number, createdAt: Calendar, createdBy: String, json: String) {
    // Arguments bind in order pk, createdAt, createdBy, json to the INSERT placeholders; the
    // returned row count is discarded.
    jdbcTemplate.update(INSERT, pk, createdAt, createdBy, json)
  }
}
