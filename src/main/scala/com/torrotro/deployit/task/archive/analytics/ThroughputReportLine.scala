/*
 * Holds one per-month row of amount and execution state, printable through toString.
 */
package com.torrotro.deployit.task.archive.analytics

case class ThroughputReportLine(year: Int, monthno: Int, amount: Int, executionState: String) {
  override def toString(): String = s"Year [$year] month [$monthno] amount [$amount] executionState [$executionState]"
}
