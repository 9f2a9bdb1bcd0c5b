/*
 * Holds one application and environment row, pairing the number of deploy tasks in a state with
 * their total.
 */
package com.torrotro.deployit.task.archive.analytics

case class TopNByStateReportLine(application: String, environment: String, numOfDeployTasksInAState: Int, totalDeployTasks: Int) {
  override def toString(): String = s"Application [$application] environment [$environment] numOfDeployTasksInAState [$numOfDeployTasksInAState] totalDeployTasks [$totalDeployTasks]"
}
