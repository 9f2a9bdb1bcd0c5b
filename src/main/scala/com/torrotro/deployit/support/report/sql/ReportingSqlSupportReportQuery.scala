/*
 * Builds a SQL query over archived deployment tasks that finds the longest tasks for one
 * application in one environment within a date window. topNTasks sets up the filters, ordering and
 * page size, then two private helpers add more conditions. The begin and end dates are fixed when
 * the object is built and shared by every query.
 */
package com.torrotro.deployit.support.report.sql

import com.torrotro.deployit.core.sql.{AbstractQueryBuilder, OrderBy, SelectBuilder, SqlCondition, SqlDialect}
import com.torrotro.deployit.plugin.api.udm.DeployedApplication
import com.torrotro.deployit.support.report.TopNDeployedApplicationData
import com.torrotro.deployit.task.TaskType
import com.torrotro.deployit.task.archive.sql.schema.ArchivedDeploymentTasks
import com.torrotro.deployit.task.archive.sql.schema.ArchivedDeploymentTasks.{tableName => deploymentTasksTableName}

import org.joda.time.DateTime

class ReportingSqlSupportReportQuery(val begin: DateTime, val end: DateTime)(implicit val sqlDialect: SqlDialect) {

  private def notRetried(selectBuilder: SelectBuilder): SelectBuilder = {
    // A failure count of zero leaves out tasks that failed and were retried.
    selectBuilder.where(SqlCondition.equals(ArchivedDeploymentTasks.failure_count, 0))
  }

  private def deployTaskTypesOtherThanRollback(selectBuilder: SelectBuilder): SelectBuilder = {
    // Only initial, upgrade and undeploy tasks qualify.
    selectBuilder.where(SqlCondition.in(ArchivedDeploymentTasks.task_type,
      TaskType.INITIAL :: TaskType.UPGRADE :: TaskType.UNDEPLOY :: Nil))
  }

  def topNTasks(topN: Int, deployedApplicationCi: DeployedApplication, topApplication: TopNDeployedApplicationData): AbstractQueryBuilder = {
    // Sorting by duration in descending order and then taking the first page of topN rows gives
    // the slowest tasks, so a topN of 5 returns the five longest.
    val selectBuilder = new SelectBuilder(deploymentTasksTableName)
      .select(ArchivedDeploymentTasks.task_id).select(ArchivedDeploymentTasks.duration)
      .where(SqlCondition.equals(ArchivedDeploymentTasks.environment_internal_id, topApplication.environment))
      .where(SqlCondition.equals(ArchivedDeploymentTasks.main_application, deployedApplicationCi.getName))
      .where(SqlCondition.between(ArchivedDeploymentTasks.end_date, begin, end))
      .orderBy(OrderBy.desc(ArchivedDeploymentTasks.duration))
      .showPage(1, topN)

    notRetried(deployTaskTypesOtherThanRollback(selectBuilder))
  }
}
