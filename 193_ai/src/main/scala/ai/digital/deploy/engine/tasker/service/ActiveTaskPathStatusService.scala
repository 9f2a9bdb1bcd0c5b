/*
 * Declares the contract for recording, removing and looking up per-path status entries of active
 * tasks, with the write operations kept in a trait of their own.
 */
package ai.digital.deploy.engine.tasker.service

import com.torrotro.deployit.core.events.TaskPathStatusEvent
import com.torrotro.deployit.engine.api.dto.TaskPathStatus
import com.torrotro.deployit.engine.tasker.TaskId

/**
 * Combines the single-entry lookup with the write operations, so an implementer must provide all
 * four methods.
 */
trait ActiveTaskPathStatusService extends ActiveTaskPathStatusUpdateService {
  def findOne(taskId: TaskId, path: String): TaskPathStatus
}

trait ActiveTaskPathStatusUpdateService {
  def batchCreate(taskPathStatuses: Seq[TaskPathStatusEvent], updateTime: Long): Unit

  def create(taskId: TaskId, path: String, status: String, updateTime: Long): Unit

  def delete(taskId: TaskId): Unit
}
