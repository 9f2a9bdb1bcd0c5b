/*
 * Seeds a repository with report test data: 53 empty application packages, three environments and
 * a history of deployment tasks. generateSet creates the packages and environments first, then
 * reads them back by ID and looks them up by name, so creation must come before any task is built.
 * Tasks come in three groups: current tasks, tasks on fixed dates in early January 2010, and
 * monthly batches for the six months before the current one. Each monthly batch is produced by
 * generateDeploymentsForMonth for LongRunningApp_Report on Env1_Report.
 */
package datasets.ciexplorer

import ai.digital.deploy.tasker.common.TaskType
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem
import com.torrotro.deployit.rest.test.api.DataSet
import dsl._
import com.torrotro.deployit.repository.RepositoryServiceHolder
import org.joda.time.DateTime

object CiExplorerSet1 extends DataSet with TaskUtils with CiUtils with EarUtils{

  override def name(): String = "CiExplorer1"

  /**
   * The directory is created before the environment placed under it, so
   * TestDirEnv_Report/Env2_Report is a second environment separate from the top-level Env2_Report.
   */
  private def generateEnvironments(): Unit = {
    create{ c =>
      c.directory("Environments/TestDirEnv_Report")
      c.environment("Env1_Report")(List.empty)
      c.environment("Env2_Report")(List.empty)
      c.environment("TestDirEnv_Report/Env2_Report")(List.empty)
    }
  }

  private def generateApplications(): Unit = {
    create{ c =>
      createEmptyPackage(c, "LongRunningApp_Report", 1)
      createEmptyPackage(c, "TestApp_Report", 1)
      // The range 0 to 50 is inclusive, giving 51 numbered apps (TestApp0_Report to
      // TestApp50_Report) besides the two named ones.
      for (i<-0 to 50) createEmptyPackage(c, "TestApp" + i + "_Report", 1)
    }
  }

  /**
   * Reads the app and environment from the repository on each call, so generateApplications and
   * generateEnvironments must already have run. Every task gets the same date and duration; only
   * the task type and state differ between batches.
   */
  def generateDeploymentsForMonth(successful: Int, failed: Int, aborted: Int, rollback: Int, date: DateTime, duration: Int): Unit = {
    val repository = RepositoryServiceHolder.getRepositoryService
    val app = repository.read("/Applications/LongRunningApp_Report").asInstanceOf[BaseConfigurationItem]
    val env = repository.read("/Environments/Env1_Report").asInstanceOf[BaseConfigurationItem]
    // Creates amount tasks with the given type and state; an amount of zero creates none.
    val generateBatch = (amount: Int, taskType: TaskType, state: TaskState.Value) => {
      0 until amount foreach { _ =>
        createTaskWithDependencies(app, "1.0", env, date, duration, state, taskType, Map())
      }
    }
    generateBatch(successful, TaskType.INITIAL, TaskState.SUCCESSFUL)
    generateBatch(failed, TaskType.INITIAL, TaskState.FAILED)
    generateBatch(aborted, TaskType.INITIAL, TaskState.ABORTED)
    // Rollbacks are recorded as successful tasks of type ROLLBACK rather than as a separate state.
    generateBatch(rollback, TaskType.ROLLBACK, TaskState.SUCCESSFUL)
  }

  override def generateSet(args_unused: List[String] = Nil): Unit = {

    generateApplications()
    generateEnvironments()

    val repository = RepositoryServiceHolder.getRepositoryService

    // These IDs must match the names created above, or the repository reads fail.
    val appIds = (List("LongRunningApp_Report", "TestApp_Report") ++ (for(i<-0 to 50) yield "TestApp" + i + "_Report")).map("/Applications/" + _)
    val envIds = List("Env1_Report", "Env2_Report", "TestDirEnv_Report/Env2_Report").map("/Environments/" + _)
    val apps = readCisAsMap(appIds, repository)
    val envs = readCisAsMap(envIds, repository)

    createCurrentTask(apps("LongRunningApp_Report"), "1.0", envs("Env1_Report"),  6, 24, TaskState.SUCCESSFUL, TaskType.INITIAL)
    createCurrentTask(apps("TestApp_Report"), "1.0", envs("Env1_Report"),  4, 36, TaskState.ABORTED, TaskType.INITIAL)
    createCurrentTask(apps("LongRunningApp_Report"), "1.0", envs("Env1_Report"),  3, 2, TaskState.SUCCESSFUL, TaskType.UNDEPLOY)

    // Four successful initial deployments on 1 January 2010, one for each app and top-level
    // environment pair.
    createTaskWithDependencies(apps("LongRunningApp_Report"), "1.0", envs("Env1_Report"), new DateTime(2010, 1, 1, 0, 0), 5, TaskState.SUCCESSFUL, TaskType.INITIAL, Map())
    createTaskWithDependencies(apps("LongRunningApp_Report"), "1.0", envs("Env2_Report"), new DateTime(2010, 1, 1, 0, 0), 5, TaskState.SUCCESSFUL, TaskType.INITIAL, Map())
    createTaskWithDependencies(apps("TestApp_Report"), "1.0", envs("Env1_Report"), new DateTime(2010, 1, 1, 0, 0), 5, TaskState.SUCCESSFUL, TaskType.INITIAL, Map())
    createTaskWithDependencies(apps("TestApp_Report"), "1.0", envs("Env2_Report"), new DateTime(2010, 1, 1, 0, 0), 5, TaskState.SUCCESSFUL, TaskType.INITIAL, Map())

    createTaskWithDependencies(apps("LongRunningApp_Report"), "1.0", envs("Env1_Report"), new DateTime(2010, 1, 2, 0, 0), 5, TaskState.SUCCESSFUL, TaskType.INITIAL, Map())
    createTaskWithDependencies(apps("TestApp_Report"), "1.0", envs("Env1_Report"), new DateTime(2010, 1, 2, 0, 0), 5, TaskState.SUCCESSFUL, TaskType.INITIAL, Map())
    // A second LongRunningApp_Report task on Env1_Report that day, this one aborted.
    createTaskWithDependencies(apps("LongRunningApp_Report"), "1.0", envs("Env1_Report"), new DateTime(2010, 1, 2, 0, 0), 5, TaskState.ABORTED, TaskType.INITIAL, Map())

    createTaskWithDependencies(apps("TestApp_Report"), "1.0", envs("Env1_Report"), new DateTime(2010, 1, 3, 0, 0), 5, TaskState.SUCCESSFUL, TaskType.INITIAL, Map())
    createTaskWithDependencies(apps("LongRunningApp_Report"), "1.0", envs("Env2_Report"), new DateTime(2010, 1, 3, 0, 0), 5, TaskState.SUCCESSFUL, TaskType.UNDEPLOY, Map())
    createTaskWithDependencies(apps("TestApp_Report"), "1.0", envs("Env2_Report"), new DateTime(2010, 1, 3, 0, 0), 5, TaskState.SUCCESSFUL, TaskType.UPGRADE, Map())

    // Only the day is reset, so the time of day comes from the current clock.
    val startOfThisMonth = (new DateTime).withDayOfMonth(1)
    // The previous month gets 20 + 3 + 11 + 5 = 39 tasks, each with duration 200.
    generateDeploymentsForMonth(20, 3, 11, 5, startOfThisMonth.minusMonths(1), 200)
    generateDeploymentsForMonth(3, 2, 0, 11, startOfThisMonth.minusMonths(2), 60)
    generateDeploymentsForMonth(31, 4, 2, 0, startOfThisMonth.minusMonths(3), 220)
    generateDeploymentsForMonth(50, 20, 1, 12, startOfThisMonth.minusMonths(4), 150)
    generateDeploymentsForMonth(10, 8, 6, 2, startOfThisMonth.minusMonths(5), 300)
    generateDeploymentsForMonth(18, 12, 11, 0, startOfThisMonth.minusMonths(6), 250)
  }
}
