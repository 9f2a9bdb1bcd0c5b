/*
 * A Spring service that fulfils the path-status contract by passing each call straight to the
 * injected repository. Only the lookup adds behaviour: when nothing is found, it throws a
 * NotFoundException whose text comes from the message service.
 */
package ai.digital.deploy.engine.tasker.service.impl

import ai.digital.deploy.engine.tasker.service.ActiveTaskPathStatusService
import com.torrotro.deployit.core.events.TaskPathStatusEvent
import com.torrotro.deployit.engine.api.dto.TaskPathStatus
import com.torrotro.deployit.engine.tasker.TaskId
import com.torrotro.deployit.engine.tasker.repository.TaskPathStatusRepository
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.local.message.MessageService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ActiveTaskPathStatusServiceImpl(@Autowired taskPathStatusRepository: TaskPathStatusRepository, @Autowired deployMessageService: MessageService) extends ActiveTaskPathStatusService {

  /**
   * Hands the whole batch and the one shared updateTime to the repository in a single call, with
   * no per-event filtering here.
   */
  override def batchCreate(taskPathStatuses: Seq[TaskPathStatusEvent], updateTime: Long): Unit = {
    taskPathStatusRepository.batchCreate(taskPathStatuses, updateTime)
  }

  override def create(taskId: TaskId, path: String, status: String, updateTime: Long): Unit = {
    taskPathStatusRepository.create(taskId, path, status, updateTime)
  }

  override def delete(taskId: TaskId): Unit = {
    taskPathStatusRepository.delete(taskId)
  }

  /**
   * When the repository finds no entry for this task and path, this throws NotFoundException. The
   * message key task.status.notfound is resolved with taskId and path only in that case.
   */
  override def findOne(taskId: TaskId, path: String): TaskPathStatus = {
    taskPathStatusRepository.findOne(taskId, path)
      .getOrElse(throw new NotFoundException(deployMessageService.getMessage("task.status.notfound", taskId, path)))
  }
}
