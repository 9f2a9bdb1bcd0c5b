/*
 * Builds SQL query builders for support reports over archived deployment tasks whose start date
 * lies between begin and end, using the implicitly supplied SQL dialect. createSelectBuilder makes
 * the date-filtered base selection. topNDeployedApplications adds columns, grouping and ordering,
 * then the private filters for zero failure count and the initial, upgrade and undeploy task
 * types. It then left-joins CIs and their properties and returns the first page, sized by topN.
 */
package com.torrotro.deployit.support.report.sql

import com.torrotro.deployit.core.sql.{OrderBy, _}
import com.torrotro.deployit.repository.sql.base.CI_PROPERTIES
import com.torrotro.deployit.sql.base.schema.CIS
import com.torrotro.deployit.task.TaskType._
import com.torrotro.deployit.task.archive.sql.schema.ArchivedDeploymentTasks
import org.joda.time.DateTime

/**
 * Builds the SQL queries used for support reports.
 */
class SqlSupportReportQuery(
                             val begin: DateTime,
                             val end: DateTime
                             )
                           (implicit val sqlDialect: SqlDialect) {

  /**
   * Every selection here starts from this start_date range filter; being protected, a subclass can
   * replace the base selection.
   */
  protected def createSelectBuilder: SelectBuilder = {
    new SelectBuilder(ArchivedDeploymentTasks.tableName).where(
      SqlCondition.between(
        ArchivedDeploymentTasks.start_date,
        begin,
        end
      )
    )
  }

  /**
   * Restricts the selection to archived tasks without failures.
   */
  private def notRetried(selectBuilder: SelectBuilder): SelectBuilder = {
    selectBuilder.where(
      SqlCondition.equals(
        ArchivedDeploymentTasks.failure_count,
        0
      )
    )
  }

  /**
   * Restricts the selection to initial, upgrade and undeploy tasks.
   */
  private def deployTaskTypesOtherThanRollback(selectBuilder: SelectBuilder): SelectBuilder = {
    selectBuilder.where(
      SqlCondition.in(
        ArchivedDeploymentTasks.task_type,
        List(INITIAL, UPGRADE, UNDEPLOY)
      )
    )
  }

  /**
   * Returns a builder, not results: each group's count is its number of joined rows, and groups
   * come in descending count order; for example topN 10 gives page 1 with the ten highest counts.
   */
  def topNDeployedApplications(topN: Int): AbstractQueryBuilder = {
    // These aliases must match the names given to the joined tables below, since the selected,
    // grouped and filtered CI and property columns refer to them.
    val cisAlias = "cis"
    val propsAlias = "props"
    val selectBuilder: SelectBuilder = createSelectBuilder
    // Each non-aggregate selected column is also grouped, as SQL requires next to count(*).
    selectBuilder.
      select(SqlFunction.countAll).
      select(ArchivedDeploymentTasks.duration).
      select(ArchivedDeploymentTasks.task_id).
      select(ArchivedDeploymentTasks.environment).
      select(CIS.path.tableAlias(cisAlias)).
      select(ArchivedDeploymentTasks.main_application).
      orderBy(OrderBy.desc(SqlFunction.countAll)).
      groupBy(ArchivedDeploymentTasks.duration).
      groupBy(ArchivedDeploymentTasks.task_id).
      groupBy(ArchivedDeploymentTasks.environment).
      groupBy(CIS.path.tableAlias(cisAlias)).
      groupBy(ArchivedDeploymentTasks.main_application)

    // Keeps only property rows named deployeds, so a task whose CI has no such property drops out
    // despite the left joins.
    selectBuilder.where(
      SqlCondition.equals(
        CI_PROPERTIES.name.tableAlias(propsAlias),
        "deployeds"
      )
    )

    // Both filters go onto selectBuilder before JoinBuilder wraps it.
    notRetried(selectBuilder)
    deployTaskTypesOtherThanRollback(selectBuilder)

    // Joins the CI in the task's environment named by the task's main application, then its
    // properties; page 1 of size topN keeps the highest counts.
    new JoinBuilder(selectBuilder).
      join(
        new SelectBuilder(CIS.tableName).as(cisAlias),
        SqlCondition.and(Seq(SqlCondition.equals(
          ArchivedDeploymentTasks.environment_internal_id,
          CIS.parent_id.tableAlias(cisAlias)
        ), SqlCondition.equals(ArchivedDeploymentTasks.main_application, CIS.name.tableAlias(cisAlias)))),
        JoinType.Left
      ).
      join(
        new SelectBuilder(CI_PROPERTIES.tableName).
          as(propsAlias),
        SqlCondition.equals(
          CIS.ID.tableAlias(cisAlias),
          CI_PROPERTIES.ci_id.tableAlias(propsAlias)
        ),
        JoinType.Left
      ).
      showPage(1, topN)
  }
}
