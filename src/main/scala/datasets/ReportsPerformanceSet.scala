/*
 * Fills the repository with report test data. It creates ten applications, each with one empty
 * package, and seven empty environments, then reads them back by id. For each of the past days it
 * records deployment tasks with random application, environment, duration, state and type, each
 * holding nested blocks of steps. It also records control tasks on random applications.
 */
package datasets

import com.torrotro.deployit.repository.RepositoryServiceHolder
import com.torrotro.deployit.rest.test.api.DataSet
import dsl.Creator
import dsl.TaskState._
import ai.digital.deploy.tasker.common.TaskType._

import scala.util.Random

object ReportsPerformanceSet extends DataSet with dsl.TaskUtils with dsl.EarUtils with dsl.CiUtils {
  override def name(): String = "ReportsPerformanceSet"

  override def generateSet(args: List[String]): Unit = {
    // Argument order is days, deployments per day, blocks, subblocks, subsubblocks, steps per leaf
    // block; args ("30", "50") give 30, 50, 3, 4, 5, 6, and a non-numeric argument throws.
    val defaults = List(365, 100, 3, 4, 5, 6)
    // missing arguments are filled in from the defaults
    val testArgs = (args.map(_.toInt) ++ defaults.drop(args.length)).take(6)

    // The list always has six elements, since defaults fill any gap and take(6) drops extras.
    val List(days, deploymentsPerDay, blocks, subblocks, subsubblocks, stepsPerLeafBlock) = testArgs

    create { c: Creator =>
      0 to 9 foreach { i =>
        createEmptyPackage(c, app(i), 1)
      }
      0 to 6 foreach { i =>
        c.environment(env(i))(List())
      }
    }

    val repository = RepositoryServiceHolder.getRepositoryService
    val appIds = (0 to 9 map { i => app(i) } map { s => "/Applications/" + s }).toList
    val envIds = (0 to 6 map { i => env(i) } map { s => "/Environments/" + s }).toList

    val apps = readCisAsMap(appIds, repository)
    val envs = readCisAsMap(envIds, repository)

    1 to days foreach { daysAgo =>
      1 to deploymentsPerDay foreach { i =>
        createCurrentTask(apps(randomApp), "1.0", envs(randomEnv),
          days = daysAgo,
          durationInMinutes = randomDuration(Range(10, 70)),
          state = randomTaskState,
          taskType = randomTaskType,
          taskFiller = { t =>
            task2dsl(t).withBlocks(List(blocks, subblocks, subsubblocks), stepsPerLeafBlock)
          })
      }
      // Integer division: fewer than ten deployments per day yields no control tasks, and 100
      // yields ten.
      1 to (deploymentsPerDay / 10) foreach { x =>
        createControlTask(taskName = "MyControlTask", target = apps(randomApp), days = daysAgo, durationInMinutes = randomDuration(Range(3, 8)), state = randomTaskState)
      }
    }
  }

  private def randomDuration(range: Range) = {
    // The result lies in [start, end), so Range(10, 70) gives 10 to 69 minutes.
    range.start + Random.nextInt(range.length)
  }

  // repeated entries weight the random choice
  private val taskStates = Array(SUCCESSFUL, SUCCESSFUL, FAILED, SUCCESSFUL, ABORTED)

  private val taskStatesLength = taskStates.length

  /**
   * SUCCESSFUL fills three of five slots, so about 60% of tasks succeed.
   */
  private def randomTaskState = {
    taskStates(Random.nextInt(taskStatesLength))
  }

  /**
   * INITIAL and UPGRADE each fill three of nine slots, UNDEPLOY two and ROLLBACK one.
   */
  private val taskTypes = Array(INITIAL, UPGRADE, UNDEPLOY, ROLLBACK, INITIAL, UPGRADE, UNDEPLOY, INITIAL, UPGRADE)

  private val taskTypesLength = taskTypes.length

  private def randomTaskType = {
    taskTypes(Random.nextInt(taskTypesLength))
  }

  private def app(i: Int) = "MyApp" + i

  /**
   * The bound 10 here and 7 in randomEnv match the ranges created in generateSet.
   */
  private def randomApp = app(Random.nextInt(10))

  private def env(i: Int) = "MyEnv" + i

  private def randomEnv = env(Random.nextInt(7))
}
