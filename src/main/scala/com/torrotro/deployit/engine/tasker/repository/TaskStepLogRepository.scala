package com.torrotro.deployit.engine.tasker.repository

import com.torrotro.deployit.core.events.TaskStepLogEvent
import com.torrotro.deployit.engine.api.dto.TaskStepLog
import com.torrotro.deployit.engine.tasker.TaskId

/** The stored log lines of active tasks' steps, read back joined per step. */
trait TaskStepLogRepository {
  def findOne(taskId: TaskId, stepPath: String): Option[TaskStepLog]
  def findAll(taskId: TaskId): List[TaskStepLog]
  def create(taskStepLog: TaskStepLogEvent, updateTime: Long): Unit
  def batchCreate(taskStepLogs: Seq[TaskStepLogEvent], updateTime: Long): Unit
  def delete(taskId: TaskId): Unit
}
