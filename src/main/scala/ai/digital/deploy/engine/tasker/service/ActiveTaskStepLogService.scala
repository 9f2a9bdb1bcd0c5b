/*
 * Declares the contract for storing, deleting and reading step log entries of active tasks, read
 * either by one step path or all at once for a task.
 */
package ai.digital.deploy.engine.tasker.service

import com.torrotro.deployit.core.events.TaskStepLogEvent
import com.torrotro.deployit.engine.api.dto.TaskStepLog
import com.torrotro.deployit.engine.tasker.TaskId

trait ActiveTaskStepLogService {
  def findOne(taskId: TaskId, stepPath: String): TaskStepLog

  def batchCreate(taskStepLogs: Seq[TaskStepLogEvent], updateTime: Long): Unit

  def create(taskStepLog: TaskStepLogEvent, updateTime: Long): Unit

  def delete(taskId: TaskId): Unit

  def findAll(taskId: TaskId): List[TaskStepLog]
}
