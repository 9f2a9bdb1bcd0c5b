/*
 * Declares two report queries over a begin-to-end time window, each limited by topN results.
 */
package com.torrotro.deployit.support.report

import com.torrotro.deployit.plugin.api.udm.DeployedApplication
import org.joda.time.DateTime


trait SupportReportRepository {

  def topNDeployedApplications(begin: DateTime, end: DateTime, topN: Int): Seq[TopNDeployedApplicationData]

  /**
   * The topApplication parameter has the same type as the rows topNDeployedApplications returns.
   */
  def topNTasks(begin: DateTime, end: DateTime, topN: Int, deployedApplicationCi: DeployedApplication, topApplication: TopNDeployedApplicationData): Seq[TopTaskData]
}
