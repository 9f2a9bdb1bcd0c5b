/*
 * A Spring service that updates a task's state by passing the task id and state string, unchanged,
 * to the active task repository.
 */
package ai.digital.deploy.engine.tasker.service.impl

import ai.digital.deploy.engine.tasker.service.ActiveTaskStatusService
import com.torrotro.deployit.engine.tasker.TaskId
import com.torrotro.deployit.engine.tasker.repository.ActiveTaskRepository
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ActiveTaskStatusServiceImpl(@Autowired activeTaskRepository: ActiveTaskRepository) extends ActiveTaskStatusService {
  /**
   * The state string is not checked here, so any value reaches the repository.
   */
  override def updateTaskState(taskId: TaskId, state: String): Unit = {
    activeTaskRepository.updateState(taskId, state)
  }
}
