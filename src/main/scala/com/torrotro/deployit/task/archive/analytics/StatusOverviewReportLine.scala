/*
 * Carries one row of the status overview: an execution state and its count.
 */
package com.torrotro.deployit.task.archive.analytics

case class StatusOverviewReportLine(executionState: String, amount: Int) {
  override def toString = s"Application execution state [$executionState] amount [$amount]"
}
