/*
 * Builds archived task fixtures for tests, each with a fresh random id and with start and
 * completion times counted back from the current clock. Every factory method gets a start date by
 * subtracting months or days from now, or takes one directly. It adds the duration in minutes to
 * get the completion time, then chains builder calls inside a task block. Each fixture's state
 * goes through parseState, which the implicit wrapper at the end supplies, before the remaining
 * fields are set.
 */
package dsl

import ai.digital.deploy.tasker.common.TaskType
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.rest.test.api.Generator
import com.torrotro.deployit.task.archive.ArchivedTask
import dsl.TaskState.TaskState
import org.joda.time.DateTime

import java.util.UUID

trait TaskUtils {
  // The self-type means this trait can only be mixed into a Generator, so Generator's members are
  // in scope for every method here.
  self: Generator =>

  def createProvisioningTask(
      operation: String,
      template: String,
      envName: String,
      month: Int,
      durationInMinutes: Int,
      state: TaskState
  ) = {
    // Start is counted back from the moment of the call, so month 2 with a duration of 30 gives a
    // task started two months ago and completed 30 minutes later; the exact timestamps differ
    // between test runs.
    val startDate = new DateTime().minusMonths(month)
    val completionDate = startDate.plusMinutes(durationInMinutes)
    task {
      _ parseState (state) forCloudOperation operation forCloudEnv envName withCloudEnvTemplate template startedAt startDate completedAt completionDate withId UUID.randomUUID().toString forDeploymentType TaskType.CONTROL withDefaultBlock()
    }
  }

  def createCurrentProvisoningTask(
      operation: String,
      template: String,
      envName: String,
      days: Int,
      durationInMinutes: Int,
      state: TaskState
  ) = {
    // This matches createProvisioningTask except that the offset back from now is in days rather
    // than months.
    val startDate = new DateTime().minusDays(days)
    val completionDate = startDate.plusMinutes(durationInMinutes)
    task {
      _ parseState (state) forCloudOperation operation forCloudEnv envName withCloudEnvTemplate template startedAt startDate completedAt completionDate withId UUID.randomUUID().toString forDeploymentType TaskType.CONTROL withDefaultBlock()
    }
  }

  def createTask(
      app: BaseConfigurationItem,
      version: String,
      env: BaseConfigurationItem,
      month: Int,
      durationInMinutes: Int,
      state: TaskState,
      taskType: TaskType
  ) =
    {
      val startDate = new DateTime().minusMonths(month)
      val completionDate = startDate.plusMinutes(durationInMinutes)
      task {
        _ parseState (state) forApp (app.getName, app.get$internalId()) forVersion version forEnv (env.getName, env.get$internalId()) startedAt startDate completedAt completionDate withId UUID.randomUUID().toString forDeploymentType (taskType) withDefaultBlock()
      }
    }

  def createControlTask(
      taskName: String,
      target: BaseConfigurationItem,
      days: Int,
      durationInMinutes: Int,
      state: TaskState,
      description: String = null
  ) = {
    val startDate = new DateTime().minusDays(days)
    val completionDate = startDate.plusMinutes(durationInMinutes)

    task {
      // Metadata stores the target's id, internal id and secured id as strings, plus the task
      // name; when the caller omits the description, null is passed to withDescription.
      _ parseState (state) startedAt startDate completedAt completionDate withId UUID
        .randomUUID()
        .toString forDeploymentType TaskType.CONTROL withDescription description addMetadata (
        "controlTaskTargetCI" -> target.getId,
        "controlTaskTargetInternalCI" -> target.get$internalId().toString,
        "controlTaskTargetSecureCI" -> target.get$securedCi().toString,
        "taskName" -> taskName
      ) withDefaultBlock ()
    }
  }

  // date is now - days and time
  def createCurrentTask(
      app: BaseConfigurationItem,
      version: String,
      env: BaseConfigurationItem,
      days: Int,
      durationInMinutes: Int,
      state: TaskState,
      taskType: TaskType,
      taskFiller: ArchivedTask => ArchivedTask = _ withDefaultBlock ()
  ) = {
    val startDate = new DateTime().minusDays(days)
    val completionDate = startDate.plusMinutes(durationInMinutes)

    task {
      x => {
        val filledTask = x parseState (state) forApp (app.getName, app.get$internalId()) forVersion version forEnv (env.getName, env
          .get$internalId()) startedAt startDate completedAt completionDate withId UUID
          .randomUUID()
          .toString forDeploymentType (taskType)

        // The filler runs last, on the fully populated task; the default adds the default block,
        // and a caller-supplied filler replaces that step rather than adding to it.
        taskFiller(filledTask)
      }
    }
  }

  def createTaskWithDependencies(
      app: BaseConfigurationItem,
      version: String,
      env: BaseConfigurationItem,
      startDate: DateTime,
      durationInMinutes: Int,
      state: TaskState,
      taskType: TaskType,
      dependencies: Map[String, String]
  ) = {
    val completionDate = startDate.plusMinutes(durationInMinutes)

    task { t =>
      val preDepsTask =
        t parseState (state) forApp (app.getName, app.get$internalId()) forVersion version forEnv (env.getName, env
          .get$internalId()) startedAt startDate completedAt completionDate withId UUID
          .randomUUID()
          .toString forDeploymentType (taskType) withDefaultBlock ()
      // Each map entry is added through withDependency in the map's iteration order; an empty map
      // returns the task unchanged.
      val x: ArchivedTask = dependencies.foldLeft(preDepsTask) { case (acc, (a, v)) => acc withDependency (a, v) }
      x
    }
  }

  implicit class ExtendedArchivedTask(task: ArchivedTask) {
    /**
     * Only three states are matched, so any other TaskState value would raise a MatchError; FAILED
     * maps to successWithFails and ABORTED maps to failed.
     */
    def parseState(state: TaskState) = state match {
      case TaskState.SUCCESSFUL => this.task success ()
      case TaskState.FAILED => this.task successWithFails ()
      case TaskState.ABORTED => this.task failed ()
    }
  }
}
