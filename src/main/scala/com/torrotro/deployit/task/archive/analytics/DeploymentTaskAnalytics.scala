package com.torrotro.deployit.task.archive.analytics

import java.util

import com.torrotro.deployit.task.archive.DeploymentResult
import org.joda.time.DateTime

/**
 * Every report is limited to tasks between begin and end. Results come back as Java collections
 * for callers outside Scala.
 */
trait DeploymentTaskAnalytics {

  /**
    * Get top N deployments by state
    *
    * @param begin query date lower bound
    * @param end query date upper bound
    * @param deploymentResult deployment result
    * @param topN return task history count
    * @return collection of report lines
    */
  def topNDeploymentsByState(begin : DateTime, end : DateTime, deploymentResult : DeploymentResult, topN : Int) : util.Collection[TopNByStateReportLine]

  /**
    * Get top N longest running deployments
    *
    * @param begin query date lower bound
    * @param end query date upper bound
    * @param topN return task history count
    * @return collection of report lines
    */
  def topNLongestRunningDeployments(begin : DateTime, end : DateTime, topN : Int) : util.Collection[TopNLongestRunningReportLine]

  /**
    * Get an overview report
    *
    * @param begin query date lower bound
    * @param end query date upper bound
    * @return collection of report lines
    */
  def statusOverview(begin : DateTime, end : DateTime) :util.Collection[StatusOverviewReportLine]

  /**
    * Get throughput line report
    *
    * @param begin query date lower bound
    * @param end query date upper bound
    * @return collection of report lines
    */
  def throughput(begin : DateTime, end : DateTime) :util.Collection[ThroughputReportLine]

  /**
    * Get average deployment durations over time
    *
    * @param begin               query date lower bound
    * @param end                 query date upper bound
    * @return collection of report lines
    */
  def averageDurationDeploymentsOverTime(begin : DateTime, end : DateTime) : util.Collection[AverageDeploymentsDurationOverTimeReportLine]

  /**
    * Get histogram of successful deployment durations.
    *
    * @param begin               query date lower bound
    * @param end                 query date upper bound
    * @return collection of report lines
    */
  def successfulDeploymentDurations(begin: DateTime, end: DateTime) :util.Collection[SuccessfulDeploymentDurationReportLine]
}
