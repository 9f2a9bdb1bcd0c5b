/*
 * Builds preset deployment tasks for reporting tests. The no-argument constructor of
 * TaskForReporting starts with one TestTaskStep that wraps a SampleStep, whose execute returns
 * Success. The failed, success and successWithFails methods set the task state, the owner and the
 * first step's failure count and state. The other methods set dates, environment, application,
 * version and id, and each returns the same task.
 */
package com.torrotro.deployit.task

import com.torrotro.deployit.plugin.api.execution.Step.Result._
import java.util.Calendar
import com.torrotro.deployit.task.TaskStepInfo.StepState
import com.torrotro.deployit.task.TaskStepInfo.StepState._
import com.torrotro.deployit.task.Task.State
import com.torrotro.deployit.plugin.api.deployment.execution.{DeploymentExecutionContext, DeploymentStep}
import com.torrotro.deployit.plugin.api.execution.{ExecutionContext, Step}
import scala.collection.JavaConversions._
import DeploymentTask.DeploymentType._

/**
 * Generates everything for testing.
 */


class SampleStep extends DeploymentStep {
  override def getOrder = 0

  override def getDescription = ""

  override def execute(ctx: DeploymentExecutionContext) = {
    Success
  }
}
class TestTaskStep(step:Step[_ <: ExecutionContext], state:StepState) extends TaskStep(step, state) {
  override def setState(state: StepState) {
    super.setState(state)
  }

  override def setStartDate(cal:Calendar) {super.setStartDate(cal)}
  override def setCompletionDate(cal:Calendar) {super.setCompletionDate(cal)}
  override def setFailureCount(failureCount: Int){super.setFailureCount(failureCount)}
}

class TaskForReporting (list:List[TaskStep], state:State) extends DeploymentTask(list, state) {

  def this() {
    // The single step starts as DONE, and init later reads it back by casting index 0 to
    // TestTaskStep.
    this(List(new TestTaskStep(new SampleStep, DONE)), State.DONE)
  }

  override def getDeploymentType() = INITIAL

  def failed: TaskForReporting = {
    // The task becomes CANCELLED with owner admin, and its step becomes FAILED with a failure
    // count of 1.
    init(State.CANCELLED, 1, FAILED)
    this
  }

  def success: TaskForReporting = {
    init(State.DONE, 0, DONE)
    this
  }

  def successWithFails: TaskForReporting = {
    // This differs from success only in the step's failure count, which is 1 here instead of 0.
    init(State.DONE, 1, DONE)
    this
  }

  private def init(state:State, fails: Int, stepState:StepState) {
    this.setState(state)
    this.setOwner("admin")
    // The cast throws if the first step is not a TestTaskStep, and get(0) fails if the step list
    // is empty.
    val step = getSteps.get(0).asInstanceOf[TestTaskStep]
    step.setFailureCount(fails)
    step.setState(stepState)

  }

  def startedAt(startDate:Calendar): TaskForReporting = {
    this.setStartDate(startDate)
    this
  }

  def completedAt(completionDate:Calendar): TaskForReporting = {
    this.setCompletionDate(completionDate)
    this
  }

  def forEnv(env:String): TaskForReporting = {
    this.setEnvironment(env)
    this
  }

  def forApp(app:String): TaskForReporting = {
    this.setApplicationName(app)
    this
  }

  def forVersion(version:String): TaskForReporting = {
    this.setApplicationVersion(version)
    this
  }

  /**
   * A chained example is new TaskForReporting().failed.forApp("a").withId("1"), which mutates and
   * returns the same instance.
   */
  def withId(id:String): TaskForReporting = {
    this.setId(id)
    this
  }

}
