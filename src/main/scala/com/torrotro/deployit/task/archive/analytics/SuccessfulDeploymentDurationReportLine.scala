/*
 * Holds one distribution row, an amount over a count, with optional bin bounds.
 */
package com.torrotro.deployit.task.archive.analytics

case class SuccessfulDeploymentDurationReportLine(amount: Int, count: Int, binStart: Option[Int], binEnd: Option[Int]) {
  /**
   * An absent bound passes null to the interpolator, so it prints as "null".
   */
  override def toString(): String = s"Distribution with [$amount]/[$count] deployments in a bin from [${binStart.getOrElse(null)}] to [${binEnd.getOrElse(null)}]"
}
