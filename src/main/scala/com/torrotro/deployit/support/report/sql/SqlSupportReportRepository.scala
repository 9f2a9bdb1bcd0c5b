/*
 * Answers two support-report questions through Spring JDBC, each against a different database. Top
 * deployed applications come from the main database through `mainTemplate` and the main dialect,
 * while top tasks come from the reporting database through a template built on the reporting data
 * source. Each method builds a query object for the time window, binds its parameters with a
 * `Setter`, maps rows by column position and converts the Java result list to a Scala `Seq`. The
 * class-level transaction manager is the reporting one, and the main-database method overrides it.
 */
package com.torrotro.deployit.support.report.sql

import javax.sql.DataSource

import scala.collection.JavaConverters._
import scala.collection.{Seq => CSeq}

import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}
import org.springframework.jdbc.core.{JdbcTemplate, RowMapper, RowMapperResultSetExtractor}
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

import com.torrotro.deployit.core.sql.SqlDialect
import com.torrotro.deployit.core.sql.spring.{DeployJdbcTemplate, Setter}
import com.torrotro.deployit.plugin.api.udm.DeployedApplication
import com.torrotro.deployit.repository.sql.base._
import com.torrotro.deployit.support.report.{SupportReportRepository, TopNDeployedApplicationData, TopTaskData}

@Repository
@Transactional("reportingTransactionManager")
class SqlSupportReportRepository @Autowired() (val mainTemplate: JdbcTemplate,
                                               @Qualifier("mainSqlDialect") val mainSqlDialect: SqlDialect,
                                               @Qualifier("reportingDataSource") val dataSource: DataSource,
                                               @Qualifier("reportingSqlDialect") val reportingSqlDialect: SqlDialect) extends SupportReportRepository {

  /**
   * Reads columns by position in the select order: count in column 1, id in 2, path in 3, parent
   * id in 4 and environment path in 5. Both paths pass through `pathToId`.
   */
  private val topNDeployedApplicationMapper: RowMapper[TopNDeployedApplicationData] = (rs, _) => {
    TopNDeployedApplicationData(
      rs.getInt(1),
      rs.getInt(2),
      pathToId(rs.getString(3)),
      rs.getInt(4),
      pathToId(rs.getString(5))
    )
  }

  /**
   * Column 1 is read as text and column 2 as a long, matching the reporting task query's column
   * order.
   */
  private val topTasksMapper: RowMapper[TopTaskData] = (rs, _) => {
    TopTaskData(
      rs.getString(1),
      rs.getLong(2)
    )
  }

  /**
   * Created once per repository instance and bound to the reporting data source, whereas
   * `mainTemplate` is injected.
   */
  private val reportingTemplate = new DeployJdbcTemplate(dataSource, isMainDatabase = false)

  /**
   * A new query object is created per call because the window is fixed at construction, and each
   * object uses the dialect of the database it will run on.
   */
  private def mainSqlSupportReportQuery(begin: DateTime, end: DateTime) = new MainSqlSupportReportQuery(begin, end)(mainSqlDialect)

  private def reportingSqlSupportReportQuery(begin: DateTime, end: DateTime) = new ReportingSqlSupportReportQuery(begin, end)(reportingSqlDialect)

  /**
   * The reporting transaction manager matches `reportingTemplate`'s data source, which is the only
   * database this method touches.
   */
  @Transactional(value = "reportingTransactionManager", readOnly = true)
  override def topNTasks(begin: DateTime, end: DateTime, topN: Int,
                         deployedApplicationCi: DeployedApplication, topApplication: TopNDeployedApplicationData): Seq[TopTaskData] = {
    val reportingQuery = reportingSqlSupportReportQuery(begin, end)
    val query = reportingQuery.topNTasks(topN, deployedApplicationCi, topApplication)
    // string parameters are bound the way the reporting database expects them
    reportingTemplate.query(query.query, new Setter(query.parameters, (ps, index, text) => Setter.setStringForReporting(ps, index, text)), new RowMapperResultSetExtractor[TopTaskData](topTasksMapper, topN)).asScala.toSeq
  }

  /**
   * This overrides the class-level reporting manager, since this query runs on `mainTemplate`.
   */
  @Transactional(value = "mainTransactionManager", readOnly = true)
  override def topNDeployedApplications(begin: DateTime, end: DateTime, topN: Int): Seq[TopNDeployedApplicationData] = {
    val mainQuery = mainSqlSupportReportQuery(begin, end)
    val query = mainQuery.topNDeployedApplications(topN)
    // `topN` given to the extractor only sizes the result list; the row limit itself comes from
    // the query's page of `topN`.
    mainTemplate.query(query.query, new Setter(query.parameters), new RowMapperResultSetExtractor[TopNDeployedApplicationData](topNDeployedApplicationMapper, topN)).asScala.toSeq
  }

}
