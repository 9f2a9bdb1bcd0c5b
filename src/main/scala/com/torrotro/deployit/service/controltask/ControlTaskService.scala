package com.torrotro.deployit.service.controltask

import java.util.UUID

import com.torrotro.deployit.checks.Checks
import com.torrotro.deployit.engine.api.dto.Control
import com.torrotro.deployit.deployment.planner.StepAdapter
import com.torrotro.deployit.engine.api.execution.StepState
import com.torrotro.deployit.engine.tasker.{BlockBuilders, IEngine, TaskSpecification, TaskStep}
import com.torrotro.deployit.plugin.api.flow.Step
import com.torrotro.deployit.plugin.api.udm.{ConfigurationItem, Parameters}
import com.torrotro.deployit.repository.{RepositoryService, WorkDir}
import com.torrotro.deployit.task.{TaskMetadata, TaskType}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/** Control tasks of CIs run as tasks of the engine: the steps come from the CI's control-task method. */
@Component
class ControlTaskService @Autowired()(repositoryService: RepositoryService, engine: IEngine) {

  def prepare(controlName: String, id: String): Control = {
    val ci: ConfigurationItem = repositoryService.read(id)
    val task = ci.getType.getDescriptor.getControlTask(controlName)
    if (task == null)
      throw new IllegalArgumentException(s"ConfigurationItem $id of type ${ci.getType} does not have a control task named $controlName.")
    // the parameters of the task's parameter type, with their defaults
    new Control(ci, controlName, Option(task.getParameterObjectType).map(_.getDescriptor.newInstance[Parameters](null)).getOrElse(new Parameters))
  }

  /** Registers the task of the control's steps for the user, with its type, name and target CI (as the archive and the reports read them); the work directory goes with it. */
  def create(control: Control, user: Authentication, workDir: WorkDir): String = {
    val ci = control.getConfigurationItem
    val task = ci.getType.getDescriptor.getControlTask(control.getControlName)
    Checks.checkArgument(task != null, "ConfigurationItem %s of type %s does not have a control task named %s.", ci.getId, ci.getType, control.getControlName)
    // steps of the older step API (e.g. a host's checkConnection) run through the planner's adapter
    val steps: java.util.List[AnyRef] = task.invoke(ci, control.getParameters)
    val description = s"Control task [${control.getControlName}] for ${ci.getId}"
    val block = BlockBuilders.steps(description, steps.asScala.map(s => new TaskStep(s match {
      case flow: Step => flow
      case older => StepAdapter.wrapIfNeeded(older.asInstanceOf[com.torrotro.deployit.plugin.api.execution.Step[_]])
    }): StepState).asJava).build()
    val spec = new TaskSpecification(UUID.randomUUID().toString, description, user, workDir, block, null, false, true)
    Seq(TaskMetadata.TASK_TYPE -> TaskType.CONTROL.name, TaskMetadata.TASK_NAME -> control.getControlName, TaskMetadata.CONTROL_TASK_TARGET_CI -> ci.getId)
      .foreach { case (k, v) => spec.getMetadata.put(k, v) }
    engine.register(spec)
  }

  def start(taskId: String): Unit = engine.execute(taskId)

  def createAndStart(controlName: String, id: String, user: Authentication, workDir: WorkDir): String = {
    val taskId = create(prepare(controlName, id), user, workDir)
    start(taskId)
    taskId
  }
}
