package com.torrotro.deployit.engine.tasker.repository

import com.torrotro.deployit.engine.tasker.TaskId

/** Removes what is stored for an active task once it is gone. */
trait CleanupActiveTaskRepository {
  def delete(taskId: TaskId): Unit
}
