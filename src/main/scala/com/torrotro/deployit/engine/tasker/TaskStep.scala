/*
 * Wraps a plugin step with its execution state, log, dates and failure count, which the engine
 * updates as it runs the step. setState keeps the dates and failure count in line with each state
 * change, and both setState and appendLog stamp the last modification time.
 */
package com.torrotro.deployit.engine.tasker

import java.util

import com.torrotro.deployit.engine.api.execution.StepExecutionState._
import com.torrotro.deployit.engine.api.execution.{StepExecutionState, StepState}
import com.torrotro.deployit.plugin.api.flow.Step
import org.joda.time.DateTime

/** A step of a live task: the plugin's step plus its state, log and times. */
class TaskStep(@transient val step: Step) extends StepState with Serializable {
  @volatile private var state: StepExecutionState = PENDING
  private val log = new StringBuilder
  @volatile private var startDate: DateTime = _
  @volatile private var completionDate: DateTime = _
  @volatile private var failureCount = 0
  private val metadata = new util.HashMap[String, String]()
  @volatile private var lastModificationDate: DateTime = DateTime.now

  /** When the state or the log last changed. */
  def getLastModificationDate: DateTime = lastModificationDate

  /** The plugin's step this task step runs. */
  def getImplementation: Step = step
  override def getDescription: String = step.getDescription
  override def getState: StepExecutionState = state
  /**
   * Read under the log's own monitor, the same lock appendLog takes.
   */
  override def getLog: String = log.synchronized(log.toString)
  override def getStartDate: DateTime = startDate
  override def getCompletionDate: DateTime = completionDate
  override def getFailureCount: Int = failureCount
  override def getMetadata: util.Map[String, String] = metadata
  /**
   * Every task step can be skipped.
   */
  override def isSkippable: Boolean = true
  /**
   * True only while the mark is set; once run past it becomes SKIPPED and this is false.
   */
  override def isMarkedForSkip: Boolean = state == SKIP

  def setState(s: StepExecutionState): Unit = {
    // EXECUTING restamps the start and clears the completion date, FAILED adds to failureCount,
    // and DONE, FAILED or SKIPPED stamp completion; example: failing twice and then succeeding
    // leaves failureCount 2.
    if (s == EXECUTING) { startDate = DateTime.now; completionDate = null }
    if (s == FAILED) failureCount += 1
    if (s == DONE || s == FAILED || s == SKIPPED) completionDate = DateTime.now
    state = s
    lastModificationDate = DateTime.now
  }

  def appendLog(text: String): Unit = log.synchronized { log.append(text); lastModificationDate = DateTime.now }
}
