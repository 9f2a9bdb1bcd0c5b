package com.torrotro.deployit.engine.tasker.repository

import com.torrotro.deployit.engine.tasker.Task

/** The tasks the engine holds, with their owner and metadata, as the database lists them. */
trait ActiveTaskRepository extends CleanupActiveTaskRepository {
  def create(task: Task): Unit
  /** The active task registered in this process, if it is still active. */
  def task(taskId: String): Option[Task]
}
