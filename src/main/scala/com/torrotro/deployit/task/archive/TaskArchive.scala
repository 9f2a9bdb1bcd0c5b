package com.torrotro.deployit.task.archive

import java.util.stream.{Stream => JStream}

import com.torrotro.deployit.engine.api.execution.TaskWithBlock
import com.torrotro.deployit.task.ArchivedTaskSearchParameters
import com.torrotro.deployit.task.archive.analytics.{AverageDeploymentsDurationOverTimeReportLine, ThroughputReportLine}
import org.joda.time.DateTime

/** Where ended tasks are kept, to be read, searched and purged. */
trait TaskArchive {
  def archive(task: TaskWithBlock): Unit
  /** A reader of the archived task; TaskNotFoundException when there is none. */
  def getTask(taskId: String): TaskReader
  /** Readers of the matching tasks; with streaming the tasks are read as the stream is consumed, otherwise all at once. */
  def searchForTasks(parameters: ArchivedTaskSearchParameters, streaming: Boolean): JStream[TaskReader]
  /** The searchable columns of the matching tasks by (case-insensitive) column name, dates as DateTime. */
  def searchForMaps(parameters: ArchivedTaskSearchParameters, streaming: Boolean): JStream[java.util.Map[String, Object]]
  /** The environments of the archived deployments. */
  def getAllEnvironments: java.util.List[String]
  /** Deployments started between begin and end per year, month and DeploymentResult (TOTAL: all of them). */
  def throughput(begin: DateTime, end: DateTime): java.util.Collection[ThroughputReportLine]
  /** Count and average duration of the successful deployments started between begin and end, per year and month. */
  def averageDurationDeploymentsOverTime(begin: DateTime, end: DateTime): java.util.Collection[AverageDeploymentsDurationOverTimeReportLine]
  def countTotalResults(parameters: ArchivedTaskSearchParameters): Int
  def purgeTask(taskId: String): Unit
  def markTaskAsRolledBack(taskId: String): Unit
}

/** An archived task, read in full, without its steps, or in parts. */
trait TaskReader extends sql.TaskReader with AutoCloseable {
  override def close(): Unit = reader.close()
}
