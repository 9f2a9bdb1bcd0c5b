/*
 * Carries one month's row of the average-duration report: a deployment count and a duration in
 * milliseconds.
 */
package com.torrotro.deployit.task.archive.analytics

case class AverageDeploymentsDurationOverTimeReportLine(year: Int, monthno: Int, amount: Int, durationMillis: Long) {
  override def toString = s"Year [$year] Month [$monthno] deployments count [$amount] average duration [$durationMillis] millis]"
}
