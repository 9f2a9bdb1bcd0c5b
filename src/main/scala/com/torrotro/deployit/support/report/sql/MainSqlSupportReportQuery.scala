/*
 * Builds the SQL that ranks deployed-application CIs in the main database by activity within a
 * time window, for use by the support report repository. The query counts, per deployed
 * application modified between `begin` and `end`, its joined property rows named "deployeds", and
 * pairs each with the path of its parent CI, read as the environment. Results are sorted by that
 * count and cut to one page, so the caller receives at most `topN` rows.
 */
package com.torrotro.deployit.support.report.sql

import org.joda.time.DateTime

import com.torrotro.deployit.core.sql.{AbstractQueryBuilder, OrderBy, SqlCondition, SqlDialect, SqlFunction}
import com.torrotro.deployit.core.sql.JoinBuilder
import com.torrotro.deployit.core.sql.JoinType
import com.torrotro.deployit.core.sql.SelectBuilder
import com.torrotro.deployit.repository.sql.base.CI_PROPERTIES
import com.torrotro.deployit.sql.base.schema.CIS

class MainSqlSupportReportQuery(val begin: DateTime, val end: DateTime)(implicit val sqlDialect: SqlDialect) {

  /**
   * Selected columns come out in the order count, CI id, path, parent id, environment path; the
   * repository's row mapper reads them by position 1 to 5, so reordering these selects changes
   * what it reads. Every non-aggregate column is also grouped.
   */
  def topNDeployedApplications(topN: Int): AbstractQueryBuilder = {
    val deployedAppAlias = "deployed_app"
    val deployedAppPropsAlias = "deployed_app_props"
    val environmentAlias = "environment"
    val selectBuilder = new SelectBuilder(CIS.tableName)
      .as(deployedAppAlias)
      .select(SqlFunction.countAll())
      .select(CIS.ID.tableAlias(deployedAppAlias))
      .select(CIS.path.tableAlias(deployedAppAlias))
      .select(CIS.parent_id.tableAlias(deployedAppAlias))
      .select(CIS.path.tableAlias(environmentAlias).columnAlias("env_path"))
      .where(SqlCondition.between(CIS.modified_at.tableAlias(deployedAppAlias), begin, end))
      .where(SqlCondition.equals(CI_PROPERTIES.name.tableAlias(deployedAppPropsAlias), "deployeds"))
      .orderBy(OrderBy.desc(SqlFunction.countAll()))
      .groupBy(CIS.ID.tableAlias(deployedAppAlias))
      .groupBy(CIS.path.tableAlias(deployedAppAlias))
      .groupBy(CIS.parent_id.tableAlias(deployedAppAlias))
      .groupBy(CIS.path.tableAlias(environmentAlias))

    new JoinBuilder(selectBuilder)
      .join(new SelectBuilder(CI_PROPERTIES.tableName)
        .as(deployedAppPropsAlias), SqlCondition.equals(CIS.ID.tableAlias(deployedAppAlias), CI_PROPERTIES.ci_id.tableAlias(deployedAppPropsAlias)), joinType = JoinType.Left)
      // environment
      .join(new SelectBuilder(CIS.tableName).as(environmentAlias), SqlCondition.equals(CIS.parent_id.tableAlias(deployedAppAlias), CIS.ID.tableAlias(environmentAlias)), joinType = JoinType.Left)
      .showPage(1, topN)
  }

}
