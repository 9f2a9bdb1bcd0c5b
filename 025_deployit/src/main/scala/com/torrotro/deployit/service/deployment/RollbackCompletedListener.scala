/*
 * Marks an archived task as rolled back once the watched rollback execution finishes successfully;
 * step events are ignored.
 */
package com.torrotro.deployit.service.deployment

import com.torrotro.deployit.engine.api.execution.TaskExecutionState._
import com.torrotro.deployit.engine.spi.execution.{NonRemotableExecutionStateListener, StepExecutionStateEvent, TaskExecutionStateEvent, Transitions}
import com.torrotro.deployit.engine.tasker.TaskId
import com.torrotro.deployit.script.SpringBindings._
import com.torrotro.deployit.task.archive.TaskArchive
import grizzled.slf4j.Logging

class RollbackCompletedListener(taskId: TaskId) extends NonRemotableExecutionStateListener with Logging {

  /**
   * Resolved from the bindings on first use and excluded from serialization; null if no
   * "taskArchive" binding exists.
   */
  @transient
  lazy private val taskArchive: TaskArchive = bindings.get.get("taskArchive").map(_.asInstanceOf[TaskArchive]).orNull

  override def taskStateChanged(event: TaskExecutionStateEvent) {
    // Only the EXECUTING to EXECUTED transition counts; any other state change does nothing.
    if (Transitions.checkTransition(event, EXECUTING, EXECUTED)) {
      logger.info(s"Updating rollback status of task: [${event.task.getId}]")
      // Marks the task given at construction, not the event's task.
      taskArchive.markTaskAsRolledBack(taskId)
    }
  }

  override def stepStateChanged(event: StepExecutionStateEvent) {}
}
