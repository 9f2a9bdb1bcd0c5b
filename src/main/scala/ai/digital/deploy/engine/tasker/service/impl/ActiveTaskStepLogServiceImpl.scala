/*
 * A Spring service that implements the step-log contract by forwarding each call to the injected
 * repository. Only the single-step lookup adds logic, turning an empty result into a
 * NotFoundException whose text comes from the message service.
 */
package ai.digital.deploy.engine.tasker.service.impl

import ai.digital.deploy.engine.tasker.service.ActiveTaskStepLogService
import com.torrotro.deployit.core.events.TaskStepLogEvent
import com.torrotro.deployit.engine.api.dto.TaskStepLog
import com.torrotro.deployit.engine.tasker.TaskId
import com.torrotro.deployit.engine.tasker.repository.TaskStepLogRepository
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.local.message.MessageService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ActiveTaskStepLogServiceImpl(@Autowired taskStepLogRepository: TaskStepLogRepository, @Autowired deployMessageService: MessageService) extends ActiveTaskStepLogService {

  /**
   * Every event in the batch is stored with the one updateTime passed in; use create to store a
   * single event.
   */
  override def batchCreate(taskStepLogs: Seq[TaskStepLogEvent], updateTime: Long): Unit = {
    taskStepLogRepository.batchCreate(taskStepLogs, updateTime)
  }

  /**
   * The message key task.step.log.notfound is resolved with taskId and stepPath as arguments, and
   * only when nothing is found.
   */
  override def findOne(taskId: TaskId, stepPath: String): TaskStepLog = {
    taskStepLogRepository.findOne(taskId, stepPath)
      .getOrElse(throw new NotFoundException(deployMessageService.getMessage("task.step.log.notfound", taskId, stepPath)))
  }

  override def create(taskStepLog: TaskStepLogEvent, updateTime: Long): Unit = {
    taskStepLogRepository.create(taskStepLog, updateTime)
  }

  override def delete(taskId: TaskId): Unit = {
    taskStepLogRepository.delete(taskId)
  }

  /**
   * Returns the repository's list as is; unlike findOne, it makes no not-found check when the task
   * has no entries.
   */
  override def findAll(taskId: TaskId): List[TaskStepLog] = {
    taskStepLogRepository.findAll(taskId)
  }
}
