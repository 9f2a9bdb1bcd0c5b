/*
 * Declares one operation that sets an active task's state by id.
 */
package ai.digital.deploy.engine.tasker.service

import com.torrotro.deployit.engine.tasker.TaskId

trait ActiveTaskStatusService {
  def updateTaskState(taskId: TaskId, state: String): Unit
}
