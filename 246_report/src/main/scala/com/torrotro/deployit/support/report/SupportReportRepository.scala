/*
 * Declares a support report lookup that returns the topN deployed applications between two dates.
 */
package com.torrotro.deployit.support.report

import org.joda.time.DateTime

trait SupportReportRepository {

  def topNDeployedApplications(begin: DateTime, end: DateTime, topN: Int): Seq[TopNDeployedApplication]

}
