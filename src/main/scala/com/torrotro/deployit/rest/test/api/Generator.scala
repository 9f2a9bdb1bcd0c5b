package com.torrotro.deployit.rest.test.api

import ai.digital.deploy.tasker.common.TaskType
import com.torrotro.deployit.engine.api.execution.{BlockExecutionState, BlockState, StepExecutionState, StepState, TaskExecutionState, TaskPackageDependency}
import com.torrotro.deployit.repository.{ChangeSet, RepositoryServiceHolder}
import com.torrotro.deployit.task.TaskMetadata._
import com.torrotro.deployit.task.archive.{ArchivedAbstractBlock, ArchivedCompositeBlock, ArchivedStep, ArchivedStepBlock, ArchivedTask, TaskArchive}
import dsl.Creator
import org.joda.time.DateTime

import scala.jdk.CollectionConverters._

/** A named set of test data that is generated into the repository and the task archive. */
trait DataSet extends Generator {
  def name(): String

  def generateSet(args: List[String]): Unit
}

object Generator {
  /** The archive that task(...) writes to, set by whoever generates a data set. */
  @volatile var taskArchive: TaskArchive = _
}

/** What data sets generate with: CIs created in one change set, and archived tasks built with the task DSL. */
trait Generator {
  def create(f: Creator => Unit): Unit = {
    val c = new Creator(new ChangeSet)
    f(c)
    RepositoryServiceHolder.getRepositoryService.execute(c.changeSet)
  }

  def task(f: ArchivedTask => ArchivedTask): ArchivedTask = {
    val t = f(new ArchivedTask)
    Generator.taskArchive.archive(t)
    t
  }

  implicit def task2dsl(t: ArchivedTask): TaskDsl = new TaskDsl(t)

  /** The task DSL; the data sets end a chain with `success ()` or `withDefaultBlock ()`, hence the Unit parameters. */
  class TaskDsl(t: ArchivedTask) {
    private def put(entries: (String, Any)*): ArchivedTask = { entries.foreach { case (k, v) => t.getMetadata.put(k, String.valueOf(v)) }; t }
    private def ended(state: TaskExecutionState, failures: Int): ArchivedTask = { t.setState(state); t.setFailureCount(failures); t }

    def success(u: Unit = ()): ArchivedTask = ended(TaskExecutionState.DONE, 0)
    /** Done after a step failed once and was retried. */
    def successWithFails(u: Unit = ()): ArchivedTask = ended(TaskExecutionState.DONE, 1)
    def failed(u: Unit = ()): ArchivedTask = ended(TaskExecutionState.CANCELLED, 1)
    def forApp(name: String, internalId: Integer): ArchivedTask = put(APPLICATION -> name, APPLICATION_INTERNAL_ID -> internalId)
    def forVersion(version: String): ArchivedTask = put(VERSION -> version)
    def forEnv(name: String, internalId: Integer): ArchivedTask = put(ENVIRONMENT -> name, ENVIRONMENT_INTERNAL_ID -> internalId)
    def forCloudOperation(operation: String): ArchivedTask = put(CLOUD_OPERATION -> operation)
    def forCloudEnv(id: String): ArchivedTask = put(CLOUD_ENVIRONMENT_ID -> id)
    def withCloudEnvTemplate(id: String): ArchivedTask = put(CLOUD_ENVIRONMENT_TEMPLATE_ID -> id)
    def forDeploymentType(taskType: TaskType): ArchivedTask = put(TASK_TYPE -> taskType.name)
    def addMetadata(entries: (String, String)*): ArchivedTask = put(entries: _*)
    def withDependency(application: String, version: String): ArchivedTask = { t.getPackageDependencies.add(new TaskPackageDependency(application, version)); t }
    def startedAt(date: DateTime): ArchivedTask = { t.setStartDate(date); t }
    def completedAt(date: DateTime): ArchivedTask = { t.setCompletionDate(date); t }
    def withId(id: String): ArchivedTask = { t.setId(id); t }
    def withDescription(description: String): ArchivedTask = { t.setDescription(description); t }

    /** One block of one step, ended as the task ended (failed when it was cancelled). */
    def withDefaultBlock(u: Unit = ()): ArchivedTask = withBlocks(Nil, 1)

    /** Composite blocks nested as levels says (List(3, 4): 3 blocks of 4 each), with steps steps in each innermost block. */
    def withBlocks(levels: List[Int], steps: Int): ArchivedTask = { t.setBlock(block("0", levels, steps)); t }

    private def block(id: String, levels: List[Int], steps: Int): ArchivedAbstractBlock = {
      val done = t.getState == TaskExecutionState.DONE
      val b = levels match {
        case Nil =>
          val leaf = new ArchivedStepBlock
          leaf.setSteps((1 to steps).map { i =>
            val step = new ArchivedStep
            step.setDescription(s"Step $i")
            step.setState(if (done) StepExecutionState.DONE else StepExecutionState.FAILED)
            step.setFailureCount(t.getFailureCount)
            step.setStartDate(t.getStartDate)
            step.setCompletionDate(t.getCompletionDate)
            step: StepState
          }.asJava)
          leaf
        case n :: rest =>
          val composite = new ArchivedCompositeBlock
          composite.setBlocks((1 to n).map(i => block(s"${id}_$i", rest, steps): BlockState).asJava)
          composite
      }
      b.setId(id)
      b.setDescription(s"Block $id")
      b.setState(if (done) BlockExecutionState.DONE else BlockExecutionState.FAILED)
      b
    }
  }
}
