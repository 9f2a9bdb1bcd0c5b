/*
 * Carries one report row: a duration in milliseconds with its application and environment.
 */
package com.torrotro.deployit.task.archive.analytics

case class TopNLongestRunningReportLine(
                                         durationMillis: Long,
                                         application: String,
                                         environment: String) {
  /**
   * Renders the row as one bracketed text line.
   */
  override def toString: String = s"Application [$application] environment [$environment] duration [$durationMillis] millis]"
}
